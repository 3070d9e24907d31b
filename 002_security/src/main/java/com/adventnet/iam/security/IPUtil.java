package com.adventnet.iam.security;

import java.util.regex.Pattern;

/** IPv4 helpers of the security filter. */
public class IPUtil {

	private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

	public static boolean isValidIPv4(String ip) {
		return ip != null && IPV4.matcher(ip).matches();
	}

	/** Loopback, link-local and the private ranges 10/8, 172.16/12 and 192.168/16. */
	public static boolean isPrivateIP(String ip) {
		long value = IP_LONG(ip);
		return inRange(value, "10.0.0.0", 8) || inRange(value, "172.16.0.0", 12) || inRange(value, "192.168.0.0", 16)
				|| inRange(value, "127.0.0.0", 8) || inRange(value, "169.254.0.0", 16);
	}

	public static long IP_LONG(String ip) {
		long value = 0;
		for (String octet : ip.split("\\.")) {
			value = (value << 8) | Integer.parseInt(octet);
		}
		return value;
	}

	private static boolean inRange(long ip, String network, int prefixLength) {
		return (ip >> (32 - prefixLength)) == (IP_LONG(network) >> (32 - prefixLength));
	}
}
