package com.zoho.waf.core.condition.parser.error;

/**
 * A rule expression could not be parsed.
 */
public class ExpressionParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum ErrorCode implements com.zoho.waf.util.error.ErrorCode {
		INVALID_EXPRESSION(400, "Invalid expression");

		private final int statusCode;
		private final String message;

		ErrorCode(int statusCode, String message) {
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

	private final ErrorCode errorCode;

	public ExpressionParseException(ErrorCode errorCode) {
		super(errorCode.getMessage());
		this.errorCode = errorCode;
	}

	public ExpressionParseException(ErrorCode errorCode, Exception cause) {
		super(errorCode.getMessage(), cause);
		this.errorCode = errorCode;
	}

	public ExpressionParseException(ErrorCode errorCode, String detail) {
		super(errorCode.getMessage() + ": " + detail);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
