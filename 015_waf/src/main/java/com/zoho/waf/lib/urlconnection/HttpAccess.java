package com.zoho.waf.lib.urlconnection;

import com.zoho.waf.agent.WAFContextManager;
import com.zoho.waf.lib.error.ResourceAccessException;
import com.zoho.waf.lib.urlconnection.error.URLConnectionException;
import com.zoho.waf.lib.urlconnection.util.URLUtil;

/**
 * Check of an outbound http call of the app before it is made: a call made while the agent serves a request
 * (server side request) may not reach an internal host by its address, nor a loopback host by its name.
 */
public class HttpAccess {

	private final HttpURLConnectionRequest request;

	public HttpAccess(HttpURLConnectionRequest request) {
		this.request = request;
	}

	public void before() throws URLConnectionException, ResourceAccessException {
		if (WAFContextManager.getInstance().get() == null) {
			return;
		}
		URLUtil.validate(request.getURL(), true);
	}
}
