package com.zoho.waf.core.validator;

/**
 * Value of an input component, first as read from the input and, once a validator has parsed it, as its parsed form.
 */
public class ParsedObject {

	private Object value;

	public ParsedObject(Object value) {
		this.value = value;
	}

	public boolean hasValue() {
		return value != null;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Replaces the value with its parsed form, so that later rules on the same component reuse it.
	 */
	public void merge(Object parsedValue) {
		if (parsedValue != null) {
			this.value = parsedValue;
		}
	}
}
