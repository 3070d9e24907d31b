package com.zoho.waf.util;

import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * Static helpers for IPv4 / IPv6 addresses: parsing of literal addresses (never a DNS lookup), number forms for
 * range checks, subnet matching and private address checks.
 */
public class IPUtil {

	private static final Pattern IPV4_PATTERN = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)"); //No I18N
	private static final Pattern IPV6_PATTERN = Pattern.compile("[0-9a-fA-F:.]+(%[0-9a-zA-Z]+)?"); //No I18N

	/**
	 * @return the address of the IPv4 or IPv6 literal (IPv6 may be in brackets), or null when it is not one
	 */
	public static InetAddress parseAddress(String ip) {
		if (ip == null) {
			return null;
		}
		String value = ip.trim();
		try {
			if (IPV4_PATTERN.matcher(value).matches()) {
				return InetAddress.getByAddress(ipv4LongToByteArray(ipToLong(value)));
			}
			if (value.startsWith("[") && value.endsWith("]")) {
				value = value.substring(1, value.length() - 1);
			}
			if (value.indexOf(':') != -1 && IPV6_PATTERN.matcher(value).matches()) {
				return InetAddress.getByName(value);
			}
		} catch (UnknownHostException e) {
			// not a literal address
		}
		return null;
	}

	public static boolean isValidIP(String ip) {
		return parseAddress(ip) != null;
	}

	public static Boolean isValidIPv4(String ip) {
		return ip != null && IPV4_PATTERN.matcher(ip.trim()).matches();
	}

	/**
	 * @return true for loopback, any-local, link-local, site-local (10/8, 172.16/12, 192.168/16) and IPv6 unique local (fc00::/7) addresses
	 */
	public static Boolean isPrivateIP(String ip) {
		InetAddress address = parseAddress(ip);
		return address != null && isPrivateAddress(address);
	}

	static boolean isPrivateAddress(InetAddress address) {
		return address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress()
				|| (address instanceof Inet6Address && (address.getAddress()[0] & 0xFE) == 0xFC);
	}

	/**
	 * @return the IPv4 address as a number, or null when it is not an IPv4 address
	 */
	public static Long ipToLong(String ip) {
		if (!isValidIPv4(ip)) {
			return null;
		}
		long value = 0;
		for (String part : ip.trim().split("\\.")) {
			value = (value << 8) | Integer.parseInt(part);
		}
		return value;
	}

	public static long ipv4ToLong(byte[] address) {
		long value = 0;
		for (byte part : address) {
			value = (value << 8) | (part & 0xFF);
		}
		return value;
	}

	public static BigInteger ipv6ToBigint(byte[] address) {
		return new BigInteger(1, address);
	}

	public static byte[] ipv4LongToByteArray(long ip) {
		return new byte[] { (byte) (ip >>> 24), (byte) (ip >>> 16), (byte) (ip >>> 8), (byte) ip };
	}

	/**
	 * @return true when the first nMaskFullBytes bytes are equal and the next byte is equal under the finalByte mask
	 */
	public static boolean isSubnetMatches(byte[] subnetAddress, byte[] address, int nMaskFullBytes, byte finalByte) {
		if (subnetAddress.length != address.length) {
			return false;
		}
		for (int i = 0; i < nMaskFullBytes; i++) {
			if (address[i] != subnetAddress[i]) {
				return false;
			}
		}
		if (finalByte != 0 && nMaskFullBytes < address.length) {
			return (address[nMaskFullBytes] & finalByte) == (subnetAddress[nMaskFullBytes] & finalByte);
		}
		return true;
	}
}
