package com.zoho.waf.core.template.error;

import com.zoho.waf.util.error.ErrorCode;

public enum TemplateErrorCode implements ErrorCode {

	HOMOGENOUS_ARRAY_RULE_INITIALIZATION_FAILED(500, "Homogenous array rule of the template could not be initialized"),
	TEMPLATE_COMPONENT_INITIALIZATION_FAILED(500, "Template component could not be initialized"),
	INVALID_TEMPLATE(500, "Invalid template");

	private final int statusCode;
	private final String message;

	private TemplateErrorCode(int statusCode, String message) {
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
