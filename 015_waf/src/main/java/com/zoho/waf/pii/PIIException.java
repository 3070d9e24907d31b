package com.zoho.waf.pii;

/**
 * Misconfigured PII category or type (no name, invalid pattern).
 */
public class PIIException extends Exception {

	private static final long serialVersionUID = 1L;

	public PIIException(String message) {
		super(message);
	}

	public PIIException(String message, Exception cause) {
		super(message, cause);
	}
}
