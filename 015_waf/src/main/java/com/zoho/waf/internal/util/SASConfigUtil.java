package com.zoho.waf.internal.util;

/**
 * Settings of the app server (keys, DC location) the host gives as system properties.
 */
public final class SASConfigUtil {

	private SASConfigUtil() {
	}

	public static Object getString(String key) {
		return System.getProperty(key);
	}
}
