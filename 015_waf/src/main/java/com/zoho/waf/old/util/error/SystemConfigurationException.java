package com.zoho.waf.old.util.error;

/**
 * Failure of the system configuration (like the temp directory) the old WAF policy needs.
 */
public class SystemConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public SystemConfigurationException(SystemErrorCode errorCode, String message) {
		super(errorCode + ": " + message);
	}
}
