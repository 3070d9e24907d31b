package com.zoho.waf.plugin.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Request wrapper of the security filter's WAF validation, carrying the filter's authentication provider
 * (whose service public keys verify system auth tokens).
 */
public class SFTempWAFRequestWrapper extends WAFRequestWrapper {

	private final Object authProvider;

	public SFTempWAFRequestWrapper(HttpServletRequest request, HttpServletResponse response, Object authProvider) {
		super(request, response);
		this.authProvider = authProvider;
	}

	public Object getAuthProvider() {
		return authProvider;
	}
}
