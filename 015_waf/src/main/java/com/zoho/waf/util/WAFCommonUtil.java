package com.zoho.waf.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers used all over the WAF: validity checks and conversions of configuration values, resources and
 * properties files, masking of URLs for logs.
 */
public class WAFCommonUtil {

	private static final String MASK = "*****"; //No I18N
	private static final Pattern URL_USER_INFO_PATTERN = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*://[^/@:?#]*):[^/@?#]*@"); //No I18N
	private static final Pattern URL_PARAM_VALUE_PATTERN = Pattern.compile("([?&;][^=&#]*=)[^&#]*"); //No I18N

	/**
	 * @return false for null, an empty string, an empty collection, map or array
	 */
	public static boolean isValid(Object value) {
		if (value == null) {
			return false;
		}
		if (value instanceof String) {
			return !((String) value).isEmpty();
		}
		if (value instanceof Collection) {
			return !((Collection<?>) value).isEmpty();
		}
		if (value instanceof Map) {
			return !((Map<?, ?>) value).isEmpty();
		}
		if (value.getClass().isArray()) {
			return Array.getLength(value) > 0;
		}
		return true;
	}

	public static boolean isEmpty(String[] values) {
		return values == null || values.length == 0;
	}

	/**
	 * @return true for a Boolean or the string "true" / "false" in any case
	 */
	public static boolean isBoolean(Object value) {
		return value instanceof Boolean || (value instanceof String && ("true".equalsIgnoreCase((String) value) || "false".equalsIgnoreCase((String) value)));
	}

	public static boolean toBoolean(Object value) {
		return value instanceof Boolean ? (Boolean) value : value != null && "true".equalsIgnoreCase(value.toString().trim());
	}

	/**
	 * @return the boolean value, or defaultValue when value is not a boolean
	 */
	public static boolean toBoolean(boolean defaultValue, Object value) {
		return isBoolean(value) ? toBoolean(value) : defaultValue;
	}

	/**
	 * @return the number value, or -1 when value is absent or not a number
	 */
	public static int toInt(Object value) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		try {
			return value != null ? Integer.parseInt(value.toString().trim()) : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * @return the number value, or -1 when value is absent or not a number
	 */
	public static long toLong(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			return value != null ? Long.parseLong(value.toString().trim()) : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * @return the number value, or -1 when value is absent or not a number
	 */
	public static double toDouble(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		try {
			return value != null ? Double.parseDouble(value.toString().trim()) : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public static Properties convertFileAsProperties(String path) {
		return convertFileAsProperties(new File(path));
	}

	public static Properties convertFileAsProperties(File file) {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return properties;
	}

	public static InputStream getResourceAsStream(Class<?> clazz, String path) {
		return clazz.getResourceAsStream(path);
	}

	public static byte[] toByteArray(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	/**
	 * @return the URL with the password of its user info and the values of its parameters masked
	 */
	public static String getMaskedUrl(String url) {
		if (url == null) {
			return null;
		}
		String masked = URL_USER_INFO_PATTERN.matcher(url).replaceFirst("$1:" + MASK + "@");
		return URL_PARAM_VALUE_PATTERN.matcher(masked).replaceAll("$1" + Matcher.quoteReplacement(MASK));
	}
}
