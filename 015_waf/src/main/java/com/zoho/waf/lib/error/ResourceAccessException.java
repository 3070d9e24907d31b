package com.zoho.waf.lib.error;

/**
 * Access of the app to an outside resource (URL, file, database) refused by the agent.
 */
public class ResourceAccessException extends Exception {

	private static final long serialVersionUID = 1L;

	public ResourceAccessException(String message) {
		super(message);
	}
}
