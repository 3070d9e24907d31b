package com.zoho.waf.api.auth;

/**
 * An Authorization header value: "scheme credential".
 */
public class AuthHeader {

	private final String scheme;
	private final String credential;

	public AuthHeader(String headerValue) {
		String value = headerValue.trim();
		int space = value.indexOf(' ');
		if (space == -1) {
			this.scheme = value;
			this.credential = null;
		} else {
			this.scheme = value.substring(0, space);
			this.credential = value.substring(space + 1).trim();
		}
	}

	public String getScheme() {
		return scheme;
	}

	public String getCredential() {
		return credential;
	}
}
