package com.zoho.waf.util;

import java.util.Arrays;
import java.util.Map;

/**
 * Static map helpers.
 */
public class MapUtil {

	/**
	 * Adds the value to the values of the key (a request parameter map).
	 */
	public static void addToMap(Map<String, String[]> map, String key, String value) {
		String[] values = map.get(key);
		if (values == null) {
			map.put(key, new String[] { value });
		}
		else {
			String[] newValues = Arrays.copyOf(values, values.length + 1);
			newValues[values.length] = value;
			map.put(key, newValues);
		}
	}
}
