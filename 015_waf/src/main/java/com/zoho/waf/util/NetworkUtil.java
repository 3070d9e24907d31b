package com.zoho.waf.util;

/**
 * Static network helpers.
 */
public class NetworkUtil {

	/**
	 * @return the IP address of this application server, or null when it cannot be found
	 */
	public static String getAppServerIP() {
		return CommonUtil.getCurrentAppServerIP();
	}
}
