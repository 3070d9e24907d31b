package com.zoho.waf.core.parser;

import com.zoho.waf.core.parser.error.ParseException;

/**
 * Turns a raw input string into a typed value. Each parser has a constructor taking the input string
 * (the rule engine creates parsers by reflection for the rule type).
 */
public abstract class Parser {

	protected final String input;

	protected Parser(String input) {
		this.input = input;
	}

	public String getInput() {
		return input;
	}

	/**
	 * @return the parsed value
	 * @throws ParseException if the input is not a valid value of the parser's type
	 */
	public abstract Object parse() throws ParseException;
}
