package com.adventnet.iam.security;

/** IPv4 helpers of the security filter, answered by the WAF's IP helpers. */
public class IPUtil {

	public static boolean isValidIPv4(String ip) {
		return com.zoho.waf.util.IPUtil.isValidIPv4(ip);
	}

	/** Loopback, link-local and the private ranges 10/8, 172.16/12 and 192.168/16. */
	public static boolean isPrivateIP(String ip) {
		return com.zoho.waf.util.IPUtil.isPrivateIP(ip);
	}

	public static long IP_LONG(String ip) {
		return com.zoho.waf.util.IPUtil.ipToLong(ip);
	}
}
