package com.zoho.waf.util.json;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives the JSON library the WAF reads JSON text with (org.json).
 */
public class JSONFactory {

	private static final JSONFactory LIBRARY = new JSONFactory();

	public static JSONFactory library() {
		return LIBRARY;
	}

	/**
	 * @throws IOException if the text is not a JSON object
	 */
	public JSONObject desJSONObject(String json) throws IOException {
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * @throws IOException if the text is not a JSON array
	 */
	public JSONArray desJSONArray(String json) throws IOException {
		try {
			return new JSONArray(json);
		} catch (JSONException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
