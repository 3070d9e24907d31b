package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.KeyValuePairDefinition;
import com.zoho.waf.core.validator.ParsedObject;

/**
 * A key and its value (a map entry, a header, a parameter...).
 */
public class KeyValuePair implements KeyValuePairDefinition {

	private final Object key;
	private final Object value;

	public KeyValuePair(Object key, Object value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public Object getKey() {
		return key;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setParsedComponentValue(Component component, ParsedObject componentValue) {
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
