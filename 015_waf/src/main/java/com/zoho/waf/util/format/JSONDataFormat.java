package com.zoho.waf.util.format;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Configuration record backed by an org.json JSONObject: values are its members, child records are the objects
 * (or the objects of the array) held under a key.
 */
public class JSONDataFormat extends DataFormat {

	private final JSONObject object;

	public JSONDataFormat(JSONObject object) {
		super(FormatFactory.JSON);
		this.object = object;
	}

	@Override
	public JSONObject getOriginal() {
		return object;
	}

	@Override
	public Object get(String key) {
		Object value = object.opt(key);
		return value == JSONObject.NULL ? null : value;
	}

	@Override
	public void put(String key, Object value) {
		DataFormat child = toChild(value);
		if (child != null) {
			object.put(key, child.getOriginal());
		}
		else if (value instanceof Collection || value instanceof Map) {
			object.put(key, JSONObject.wrap(value));
		}
		else {
			object.put(key, value);
		}
	}

	@Override
	public Collection<DataFormat> getAllChildAsFormat(String key) {
		Object value = object.opt(key);
		if (value instanceof JSONObject) {
			List<DataFormat> children = new ArrayList<>();
			children.add(new JSONDataFormat((JSONObject) value));
			return children;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<DataFormat> children = new ArrayList<>(array.length());
			for (Object element : array) {
				if (element instanceof JSONObject) {
					children.add(new JSONDataFormat((JSONObject) element));
				}
			}
			return children;
		}
		return null;
	}

	@Override
	public void putChildViaFormat(String key, Collection<? extends DataFormat> children) {
		JSONArray array = new JSONArray();
		for (DataFormat child : children) {
			array.put(child.getOriginal());
		}
		object.put(key, array);
	}

	@Override
	public void putChildViaFormat(String key, DataFormat child) {
		object.put(key, child.getOriginal());
	}
}
