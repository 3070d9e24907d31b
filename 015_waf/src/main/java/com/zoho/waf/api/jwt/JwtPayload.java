package com.zoho.waf.api.jwt;

import org.json.JSONObject;

/**
 * Claims of a system auth token: issuing service, subject, audience (the called service), issue time, client id
 * (the caller's IP) and data centre.
 */
public class JwtPayload {

	private final JSONObject payload;

	public JwtPayload(JSONObject payload) {
		this.payload = payload;
	}

	public String getIssuer() {
		return payload.optString(JwtConstants.ISSUER, null);
	}

	public String getSubject() {
		return payload.optString(JwtConstants.SUBJECT, null);
	}

	public String getAudience() {
		return payload.optString(JwtConstants.AUDIENCE, null);
	}

	public long getIssuedAt() {
		return payload.optLong(JwtConstants.ISSUED_AT, -1L);
	}

	public String getClientId() {
		return payload.optString(JwtConstants.CLIENT_ID, null);
	}

	public String getDcName() {
		return payload.optString(JwtConstants.DC_NAME, null);
	}

	JSONObject toJSON() {
		return payload;
	}
}
