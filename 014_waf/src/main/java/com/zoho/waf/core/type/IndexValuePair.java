package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.IndexValuePairDefinition;
import com.zoho.waf.core.validator.ParsedObject;

/**
 * An array element with its index.
 */
public class IndexValuePair implements IndexValuePairDefinition {

	private final Integer index;
	private final Object value;

	public IndexValuePair(Integer index, Object value) {
		this.index = index;
		this.value = value;
	}

	@Override
	public Integer getIndex() {
		return index;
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
		return index + "=" + value;
	}
}
