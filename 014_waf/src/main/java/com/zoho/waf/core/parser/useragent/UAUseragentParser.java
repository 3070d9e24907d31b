package com.zoho.waf.core.parser.useragent;

import com.zoho.waf.core.parser.Parser;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.type.Useragent;

/**
 * Parses a User-Agent header value into a {@link Useragent}.
 */
public class UAUseragentParser extends Parser {

	public UAUseragentParser(String input) {
		super(input);
	}

	@Override
	public Useragent parse() throws ParseException {
		if (input == null || input.trim().isEmpty()) {
			throw new ParseException(ParseErrorCode.ERROR_INVALID_INPUT);
		}
		return new Useragent(input.trim());
	}
}
