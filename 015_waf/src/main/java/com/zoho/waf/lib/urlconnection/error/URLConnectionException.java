package com.zoho.waf.lib.urlconnection.error;

/**
 * URL an outbound http call of the app may not be made to (not parsable, invalid host, internal host, protocol).
 */
public class URLConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	private final URLConnectionErrorCode errorCode;

	public URLConnectionException(URLConnectionErrorCode errorCode) {
		super(errorCode.getMessage());
		this.errorCode = errorCode;
	}

	public URLConnectionErrorCode getErrorCode() {
		return errorCode;
	}
}
