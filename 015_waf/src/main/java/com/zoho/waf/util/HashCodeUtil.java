package com.zoho.waf.util;

import java.util.Arrays;

/**
 * Static helpers combining the hash codes of the fields of a composite key.
 */
public class HashCodeUtil {

	/**
	 * @return the hash of the values in order (arrays by their content)
	 */
	public static int hash(Object... values) {
		return Arrays.deepHashCode(values);
	}

	public static int hashCode(Object value) {
		return value != null ? value.hashCode() : 0;
	}
}
