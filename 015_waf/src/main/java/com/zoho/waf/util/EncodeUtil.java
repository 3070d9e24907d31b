package com.zoho.waf.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Static encoding helpers.
 */
public class EncodeUtil {

	/**
	 * @return the UTF-8 text of the base64url (padded or not) value
	 */
	public static String base64UrlDecodeAsString(String value) {
		return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
	}
}
