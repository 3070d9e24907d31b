package com.zoho.waf.lib.urlconnection.error;

import com.zoho.waf.util.error.ErrorCode;

public enum URLConnectionErrorCode implements ErrorCode {
	URL_PARSING_FAILED,
	INVALID_DOMAIN_NAME,
	INTERNAL_HOST_ACCESS_DENIED,
	UNKNOWN_HOST,
	UNSUPPORTED_URL_PROTOCOL;

	@Override
	public int getStatusCode() {
		return 400;
	}

	@Override
	public String getMessage() {
		return name();
	}
}
