package com.zoho.waf.core.parser.error;

import com.zoho.waf.util.error.GeneralException;

/**
 * An input could not be parsed into the type a rule expects.
 */
public class ParseException extends GeneralException {

	private static final long serialVersionUID = 1L;

	public ParseException(ParseErrorCode errorCode) {
		super(errorCode);
	}

	public ParseException(ParseErrorCode errorCode, Exception cause) {
		super(errorCode, cause);
	}

	/**
	 * Sets the cause and returns this exception, to throw it in one statement.
	 */
	public ParseException setCause(Exception cause) {
		initCause(cause);
		return this;
	}
}
