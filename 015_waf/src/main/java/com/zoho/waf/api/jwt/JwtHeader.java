package com.zoho.waf.api.jwt;

import org.json.JSONObject;

public class JwtHeader {

	private final JSONObject header;

	public JwtHeader(JSONObject header) {
		this.header = header;
	}

	public String getType() {
		return header.optString(JwtConstants.TYPE, null);
	}

	public String getAlgorithm() {
		return header.optString(JwtConstants.ALGORITHM, null);
	}

	JSONObject toJSON() {
		return header;
	}
}
