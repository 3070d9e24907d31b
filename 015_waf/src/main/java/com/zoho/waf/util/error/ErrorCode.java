package com.zoho.waf.util.error;

/**
 * Implemented by every error code enum of the WAF: the http status code to answer with and the message.
 */
public interface ErrorCode {

	public int getStatusCode();

	public String getMessage();

	/** The constant's name, as every error code enum has. */
	public String name();

	/** The message key of the code: its name, unless the code has its own. */
	public default String getLocalizedMessage() {
		return name();
	}
}
