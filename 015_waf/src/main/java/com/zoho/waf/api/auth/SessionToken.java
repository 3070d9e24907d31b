package com.zoho.waf.api.auth;

/**
 * The session cookie of a signed in user; a request authenticated by it is a web (browser) request.
 */
public class SessionToken implements Token {

	private final String value;

	public SessionToken(String value) {
		this.value = value;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public boolean isValid() {
		return value != null && !value.isEmpty();
	}
}
