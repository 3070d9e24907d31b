package com.zoho.waf.util.error;

/**
 * Checked exception carrying an {@link ErrorCode}: general (I/O, unknown, unsupported) failures with a
 * {@link GeneralErrorCode}, and the base of the module exceptions with their own error codes.
 */
public class GeneralException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ErrorCode errorCode;

	public GeneralException(ErrorCode errorCode) {
		super(String.valueOf(errorCode));
		this.errorCode = errorCode;
	}

	public GeneralException(ErrorCode errorCode, Throwable cause) {
		super(cause != null ? errorCode + ": " + cause.getMessage() : String.valueOf(errorCode), cause);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
