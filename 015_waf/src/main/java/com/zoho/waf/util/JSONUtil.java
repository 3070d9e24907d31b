package com.zoho.waf.util;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.JSONDataFormat;

/**
 * Static helpers between JSON arrays and collections of JSON records.
 */
public class JSONUtil {

	public static JSONArray toJSONArray(Collection<DataFormat> dataCollection) {
		JSONArray array = new JSONArray();
		if (dataCollection != null) {
			for (DataFormat data : dataCollection) {
				array.put(data.getOriginal());
			}
		}
		return array;
	}

	public static Collection<DataFormat> toDataFormat(JSONArray array) {
		Collection<DataFormat> dataCollection = new ArrayList<>(array.length());
		for (int i = 0; i < array.length(); i++) {
			dataCollection.add(new JSONDataFormat(array.getJSONObject(i)));
		}
		return dataCollection;
	}
}
