package com.zoho.waf.api.error;

import com.zoho.waf.util.error.ErrorCode;

public enum APIErrorCode implements ErrorCode {

	ERROR_RATE_LIMIT_RULE_MISCONFIGURATION,
	ERROR_RATE_LIMIT_LIVE_WINDOW_MISCONFIGURATION,
	ERROR_API_ALREADY_EXISTS,
	ERROR_INVALID_API_CONFIGURATION,
	ERROR_INVALID_API_PROTECTION_TYPE;

	private final int statusCode = 500;
	private final String message;
	private final String localizedMessage;

	APIErrorCode() {
		this.message = name();
		this.localizedMessage = name();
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
		return localizedMessage;
	}
}
