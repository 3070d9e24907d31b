package com.zoho.waf.old.util.error;

import com.zoho.waf.util.error.ErrorCode;

/**
 * Error codes of the system configuration the old WAF policy needs.
 */
public enum SystemErrorCode implements ErrorCode {

	ERROR_TEMP_DIRECTORY_CREATION;

	@Override
	public int getStatusCode() {
		return 500;
	}

	@Override
	public String getMessage() {
		return name();
	}
}
