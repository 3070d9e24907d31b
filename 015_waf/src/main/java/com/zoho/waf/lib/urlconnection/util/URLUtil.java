package com.zoho.waf.lib.urlconnection.util;

import com.zoho.waf.lib.urlconnection.error.URLConnectionErrorCode;
import com.zoho.waf.lib.urlconnection.error.URLConnectionException;
import com.zoho.waf.util.DomainUtil;
import com.zoho.waf.util.IPUtil;
import com.zoho.waf.util.WAFCommonUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides default set of URL related util methods.
 * 
 */
public final class URLUtil {

	private static final Logger LOGGER = Logger.getLogger(URLUtil.class.getName());

	/**
	 * Parses the given URL String into {@link URL} object.
	 * 
	 * @param urlAsString
	 *            URL as String
	 * @return {@link URL} object
	 * 
	 * @throws URLConnectionException
	 *             If specified parameter is not proper URL
	 */
	public static URL parse(String urlAsString) throws URLConnectionException {
		// With a null context, urlAsString must be an absolute URL.
		return parse(null, urlAsString);
	}

	/**
	 * Parses the given URL String with specified {@link URL} context.
	 * 
	 * @param urlConext
	 *            Parent context of the URL
	 * @param urlAsString
	 *            URL as String
	 * @return {@link URL} object
	 * @throws URLConnectionException
	 *             If specified url is not valid
	 */
	public static URL parse(URL urlConext, String urlAsString) throws URLConnectionException {
		try {
			return new URL(urlConext, urlAsString);
		} catch (MalformedURLException e) {
			// URLs are masked before logging. The thrown exception carries only an error code.
			LOGGER.log(Level.SEVERE, "Unable to parse the URL : {0} and URL Context {1}, Exception : {2}",
					new Object[] { WAFCommonUtil.getMaskedUrl(urlAsString), getMaskedUrl(urlConext), e.getMessage() });
			throw new URLConnectionException(URLConnectionErrorCode.URL_PARSING_FAILED);
		}
	}

	/**
	 * Parses and validates the given URL String into {@link URL} object.
	 * 
	 * @param urlAsString
	 *            URL as String
	 * @param allowInternalHost
	 *            If true, a domain name is only blocked when it resolves to a
	 *            loopback or any-local address, else all internal hosts are
	 *            blocked
	 * @return {@link URL} object
	 * 
	 * @throws URLConnectionException
	 *             If specified parameter is not proper URL or URL is not valid
	 */
	public static URL parseAndValidate(String urlAsString, boolean allowInternalHost)
			throws URLConnectionException {
		return parseAndValidate(null, urlAsString, allowInternalHost);
	}

	/**
	 * Parses and validates the given URL with URL Context..
	 * 
	 * @param urlConext
	 *            Parent context of the URL
	 * @param urlAsString
	 *            URL as String
	 * @param allowInternalHost
	 *            If true, a domain name is only blocked when it resolves to a
	 *            loopback or any-local address, else all internal hosts are
	 *            blocked
	 * @return {@link URL} object
	 * 
	 * @throws URLConnectionException
	 *             If specified parameter is not proper URL or URL is not valid
	 */
	public static URL parseAndValidate(URL urlConext, String urlAsString, boolean allowInternalHost)
			throws URLConnectionException {
		URL url = parse(urlConext, urlAsString);
		validate(url, allowInternalHost);
		return url;
	}

	/**
	 * Validates the given URL whether it is internal or external.
	 * 
	 * @param url
	 *            URL to validate
	 * @param allowInternalHost
	 *            If true, a domain name is only blocked when it resolves to a
	 *            loopback or any-local address, else all internal hosts are
	 *            blocked
	 * @throws URLConnectionException
	 *             If specified URL is invalid or it is internal
	 */
	public static void validate(URL url, boolean allowInternalHost) throws URLConnectionException {
		boolean isAccessBlocked = false;
		// The scheme is checked first, so only http and https URLs reach the host checks.
		validateURLScheme(url);
		String hostName = url.getHost();
		// Rejects an empty host, and any host that is neither a literal IP nor a fully qualified
		// domain name, before any lookup.
		if (!WAFCommonUtil.isValid(hostName)
				|| (!IPUtil.isValidIP(hostName) && !DomainUtil.isFQDN(hostName))) {
			LOGGER.log(Level.SEVERE, "Host name \"{0}\" is not valid. URL : \"{1}\"",
					new Object[] { hostName, WAFCommonUtil.getMaskedUrl(url.toString()) });
			throw new URLConnectionException(URLConnectionErrorCode.INVALID_DOMAIN_NAME);
		}
		try {
			// Literal IPs always get the full internal check. allowInternalHost only relaxes
			// domain names, which are then blocked only for loopback or any-local addresses.
			if (IPUtil.isValidIP(hostName) || !allowInternalHost) {
				isAccessBlocked = DomainUtil.isInternal(hostName);
			} else {
				isAccessBlocked = DomainUtil.isLoopBackOrAnyLocalAddress(hostName);
			}
			if (isAccessBlocked) {
				LOGGER.log(Level.SEVERE, "Attempting to access internal host via URL. ACCESS DENIED for URL {0}",
						WAFCommonUtil.getMaskedUrl(url.toString()));
				throw new URLConnectionException(URLConnectionErrorCode.INTERNAL_HOST_ACCESS_DENIED);
			}
		} catch (UnknownHostException ex) {
			LOGGER.log(Level.SEVERE, "Unknown host :: {0}", hostName);
			throw new URLConnectionException(URLConnectionErrorCode.UNKNOWN_HOST);
		}
	}

	/**
	 * Only delegates to the http/https check.
	 */
	public static void validateURLScheme(URL url) throws URLConnectionException {
		validateHttpScheme(url);
	}

	public static void validateHttpScheme(URL url) throws URLConnectionException {
		String protocol = url.getProtocol();
		if (!"http".equals(protocol) && !"https".equals(protocol)) {
			LOGGER.log(Level.SEVERE, "Unsupported url protocol \"{0}\". URL : \"{1}\"",
					new Object[] { protocol, WAFCommonUtil.getMaskedUrl(url.toString()) });
			throw new URLConnectionException(URLConnectionErrorCode.UNSUPPORTED_URL_PROTOCOL);
		}
	}

	/**
	 * Returns the masked URL.
	 * 
	 * @param url a URL.
	 * 
	 * @return masked URL.
	 */
	public static String getMaskedUrl(URL url) {
		// Returns null for null, so it can be passed straight into log arguments for an absent
		// context.
		if(url != null) {
			return WAFCommonUtil.getMaskedUrl(url.toString());
		}
		return null;
	}
}
