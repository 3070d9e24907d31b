package com.zoho.waf.core.parser.error;

import com.zoho.waf.util.error.ErrorCode;

public enum ParseErrorCode implements ErrorCode {

	PARSER_INITIALIZATION_FAILED(500, "Parser initialization failed"),
	DOMAIN_PARSING_FAILED(400, "Domain parsing failed"),
	REQUEST_PARSING_FAILED(400, "Request parsing failed"),
	REQUEST_PARAMETER_PARSING_FAILED(400, "Request parameter parsing failed"),
	REMOTE_IP_PARSING_FAILED(400, "Remote IP parsing failed"),
	ERROR_INPUT_PARSING_FAILED(400, "Input parsing failed"),
	ERROR_INVALID_INPUT(400, "Invalid input");

	private final int statusCode;
	private final String message;

	private ParseErrorCode(int statusCode, String message) {
		this.statusCode = statusCode;
		this.message = message;
	}

	@Override
	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String getLocalizedMessage() {
		return message;
	}
}
