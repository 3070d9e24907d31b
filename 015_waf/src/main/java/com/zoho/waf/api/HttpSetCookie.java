package com.zoho.waf.api;

/**
 * A Set-Cookie response header value set by the WAF (path /, Secure, HttpOnly, SameSite=None so framed pages get it).
 */
public class HttpSetCookie {

	private final String name;
	private final String value;

	public HttpSetCookie(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String generateCookie() {
		return name + "=" + (value != null ? value : "") + "; Path=/; Secure; HttpOnly; SameSite=None";
	}
}
