package com.zoho.waf.util;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Static helpers writing bytes as base16 (hex) text and back.
 */
public class HashUtil {

	public static String base16Encode(byte[] bytes) {
		return Hex.encodeHexString(bytes);
	}

	/**
	 * @throws IllegalArgumentException if the text is not base16
	 */
	public static byte[] base16Decode(String text) {
		try {
			return Hex.decodeHex(text);
		} catch (DecoderException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
