package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.NumericDefinition;

/**
 * A numeric value (Short, Integer, Long, Float or Double) validated by numeric rules.
 */
public class Numeric implements NumericDefinition {

	private final Number value;

	public Numeric(Number value) {
		this.value = value;
	}

	@Override
	public Number getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
