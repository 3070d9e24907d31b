package com.zoho.waf.core.type;

/**
 * A boolean value validated by boolean rules.
 */
public class BooleanType {

	private final Boolean value;

	public BooleanType(Boolean value) {
		this.value = value;
	}

	public Boolean getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
