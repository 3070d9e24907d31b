package com.zoho.waf.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * Static helpers for host names: FQDN syntax, and whether a host resolves to an internal address.
 */
public class DomainUtil {

	private static final Pattern LABEL_PATTERN = Pattern.compile("[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?"); //No I18N

	/**
	 * @return true for a name of at least two labels (letters, digits, inner hyphens; 63 characters at most), 253 characters at most, whose top level label is not numeric
	 */
	public static boolean isFQDN(String host) {
		if (host == null) {
			return false;
		}
		String name = host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
		if (name.isEmpty() || name.length() > 253) {
			return false;
		}
		String[] labels = name.split("\\.", -1);
		if (labels.length < 2 || labels[labels.length - 1].chars().allMatch(Character::isDigit)) {
			return false;
		}
		for (String label : labels) {
			if (!LABEL_PATTERN.matcher(label).matches()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return true when the host (an IP or a name) is or resolves to a loopback, any-local, link-local, site-local or unique local address
	 */
	public static Boolean isInternal(String host) throws UnknownHostException {
		for (InetAddress address : resolve(host)) {
			if (IPUtil.isPrivateAddress(address)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true when the host (an IP or a name) is or resolves to a loopback or any-local (0.0.0.0, ::) address
	 */
	public static boolean isLoopBackOrAnyLocalAddress(String host) throws UnknownHostException {
		for (InetAddress address : resolve(host)) {
			if (address.isLoopbackAddress() || address.isAnyLocalAddress()) {
				return true;
			}
		}
		return false;
	}

	private static InetAddress[] resolve(String host) throws UnknownHostException {
		InetAddress address = IPUtil.parseAddress(host);
		return address != null ? new InetAddress[] { address } : InetAddress.getAllByName(host);
	}
}
