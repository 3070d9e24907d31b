package com.zoho.waf.api.error;

import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;

/**
 * A part of the API request could not be parsed.
 */
public class APIParseException extends ParseException {

	private static final long serialVersionUID = 1L;

	public APIParseException(ParseErrorCode errorCode, Exception cause) {
		super(errorCode, cause);
	}
}
