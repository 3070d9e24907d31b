package com.zoho.waf.core.type.util;

import com.zoho.waf.util.format.DataFormat;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds type instances from configuration data.
 */
public class TypeInstanceUtil {

	private TypeInstanceUtil() {
	}

	/**
	 * Reads a multi-valued map (like headers) from a data format record: each member is a name with one value
	 * or an array of values.
	 *
	 * @return the map, empty if the data is null
	 */
	public static Map<String, String[]> newMap(DataFormat data) {
		Map<String, String[]> map = new HashMap<>();
		if (data == null) {
			return map;
		}
		Object original = data.getOriginal();
		if (original instanceof JSONObject) {
			JSONObject json = (JSONObject) original;
			for (String key : json.keySet()) {
				map.put(key, toArray(json.get(key)));
			}
		} else if (original instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) original).entrySet()) {
				map.put(String.valueOf(entry.getKey()), toArray(entry.getValue()));
			}
		}
		return map;
	}

	private static String[] toArray(Object value) {
		if (value instanceof String[]) {
			return (String[]) value;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			String[] values = new String[array.length()];
			for (int i = 0; i < values.length; i++) {
				values[i] = String.valueOf(array.get(i));
			}
			return values;
		}
		if (value instanceof Collection) {
			Collection<?> collection = (Collection<?>) value;
			String[] values = new String[collection.size()];
			int i = 0;
			for (Object item : collection) {
				values[i++] = String.valueOf(item);
			}
			return values;
		}
		return new String[] {String.valueOf(value)};
	}
}
