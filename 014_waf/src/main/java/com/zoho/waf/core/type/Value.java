package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.StringDefinition;

/**
 * A plain string value.
 */
public class Value implements StringDefinition {

	private final String value;

	public Value(String value) {
		this.value = value;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
