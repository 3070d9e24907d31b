package com.zoho.waf.core.type;

import com.zoho.waf.core.validator.ParsedObject;

/**
 * A value with what names it in its container: a key (map entry, header, parameter) or an index (array element).
 */
public abstract class ValuePair<K> {

	private final K name;
	private final Object value;

	protected ValuePair(K name, Object value) {
		this.name = name;
		this.value = value;
	}

	protected K getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public void setParsedComponentValue(Component component, ParsedObject componentValue) {
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
