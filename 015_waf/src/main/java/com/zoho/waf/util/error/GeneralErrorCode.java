package com.zoho.waf.util.error;

/**
 * Error codes of failures that belong to no module: I/O, unsupported operations and unknown errors.
 */
public enum GeneralErrorCode implements ErrorCode {

	UNKNOWN_ERROR(500),
	IOEXCEPTION(500),
	UNSUPPORTED_OPERATION(500);

	private final int statusCode;

	private GeneralErrorCode(int statusCode) {
		this.statusCode = statusCode;
	}

	@Override
	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public String getMessage() {
		return name();
	}
}
