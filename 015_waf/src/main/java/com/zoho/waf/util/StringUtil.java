package com.zoho.waf.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Static string helpers: split and join of delimited lists, null safe case conversion and blank checks.
 */
public class StringUtil {

	private static final String DEFAULT_DELIMITER = ","; //No I18N

	/**
	 * @return the trimmed, non empty parts of the input between the delimiters; an empty list for a null input
	 */
	public static List<String> splitToList(String delimiter, String input) {
		List<String> list = new ArrayList<>();
		if (input != null) {
			for (String part : input.split(Pattern.quote(delimiter))) {
				String value = part.trim();
				if (!value.isEmpty()) {
					list.add(value);
				}
			}
		}
		return list;
	}

	public static List<String> splitToList(char delimiter, String input) {
		return splitToList(String.valueOf(delimiter), input);
	}

	public static String joinToString(List<String> list) {
		return joinToString(DEFAULT_DELIMITER, list);
	}

	public static String joinToString(String delimiter, List<String> list) {
		return list != null ? String.join(delimiter, list) : null;
	}

	/**
	 * @return the values joined by the delimiter, like "name=value"
	 */
	public static String combineStrings(String delimiter, Object... values) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				builder.append(delimiter);
			}
			builder.append(values[i]);
		}
		return builder.toString();
	}

	public static String toUpperCase(String value) {
		return value != null ? value.toUpperCase(Locale.ENGLISH) : null;
	}

	public static String toLowerCase(String value) {
		return value != null ? value.toLowerCase(Locale.ENGLISH) : null;
	}

	public static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}
}
