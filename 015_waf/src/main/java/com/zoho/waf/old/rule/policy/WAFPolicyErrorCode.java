package com.zoho.waf.old.rule.policy;

import com.zoho.waf.util.error.ErrorCode;

public enum WAFPolicyErrorCode implements ErrorCode {

	ERROR_POLICY_INVALID(500, "Invalid security policy"),
	ERROR_POLICY_FILE_NAME_STANDARD_VIOLATION(500, "Security policy file name not allowed");

	private int statusCode;
	private String message;

	private WAFPolicyErrorCode(int statusCode, String message) {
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
