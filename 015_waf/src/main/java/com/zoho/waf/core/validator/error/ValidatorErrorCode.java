package com.zoho.waf.core.validator.error;

import com.zoho.waf.util.error.ErrorCode;

public enum ValidatorErrorCode implements ErrorCode {

	ERROR_INVALID_INPUT(400, "Invalid input"),
	ERROR_VALIDATION_ACTION(400, "Validation action failed"),
	RULE_LEARNING_FAILED(500, "Rule learning failed");

	private int statusCode;
	private String message;

	private ValidatorErrorCode(int statusCode, String message) {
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
}
