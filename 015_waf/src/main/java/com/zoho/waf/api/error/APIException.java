package com.zoho.waf.api.error;

import com.zoho.waf.util.error.GeneralException;

/**
 * Misconfigured API definition or API protection rule.
 */
public class APIException extends GeneralException {

	private static final long serialVersionUID = 1L;

	public APIException(APIErrorCode errorCode) {
		super(errorCode);
	}

	public APIException(APIErrorCode errorCode, Exception cause) {
		super(errorCode, cause);
	}

	@Override
	public APIErrorCode getErrorCode() {
		return (APIErrorCode) super.getErrorCode();
	}
}
