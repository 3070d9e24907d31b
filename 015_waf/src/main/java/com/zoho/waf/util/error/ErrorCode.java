package com.zoho.waf.util.error;

/**
 * Implemented by every error code enum of the WAF: the http status code to answer with and the message.
 */
public interface ErrorCode {

	public int getStatusCode();

	public String getMessage();

	public String getLocalizedMessage();
}
