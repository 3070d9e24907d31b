package com.zoho.waf.api.error;

import com.zoho.waf.util.error.GeneralException;

/**
 * The request was rejected by the API validation; the error code tells why.
 */
public class APIValidationException extends GeneralException {

	private static final long serialVersionUID = 1L;

	public APIValidationException(APIValidationErrorCode errorCode) {
		super(errorCode);
	}

	public APIValidationException(APIValidationErrorCode errorCode, Exception cause) {
		super(errorCode, cause);
	}

	@Override
	public APIValidationErrorCode getErrorCode() {
		return (APIValidationErrorCode) super.getErrorCode();
	}
}
