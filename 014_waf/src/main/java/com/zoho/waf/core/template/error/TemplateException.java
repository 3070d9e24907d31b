package com.zoho.waf.core.template.error;

/**
 * A template of the app configuration could not be built.
 */
public class TemplateException extends Exception {

	private static final long serialVersionUID = 1L;

	private final TemplateErrorCode errorCode;

	public TemplateException(TemplateErrorCode errorCode) {
		super(errorCode.getMessage());
		this.errorCode = errorCode;
	}

	public TemplateException(TemplateErrorCode errorCode, Exception cause) {
		super(errorCode.getMessage(), cause);
		this.errorCode = errorCode;
	}

	public TemplateErrorCode getErrorCode() {
		return errorCode;
	}
}
