package com.zoho.waf.core.parser;

import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.type.IP;
import com.zoho.waf.util.IPUtil;

/**
 * Parses an IPv4 or IPv6 address into an {@link IP}.
 */
public class IPParser extends Parser {

	public IPParser(String input) {
		super(input);
	}

	@Override
	public IP parse() throws ParseException {
		if (input == null) {
			throw new ParseException(ParseErrorCode.ERROR_INVALID_INPUT);
		}
		String ip = input.trim();
		if (!IPUtil.isValidIP(ip)) {
			throw new ParseException(ParseErrorCode.ERROR_INVALID_INPUT);
		}
		return new IP(ip);
	}
}
