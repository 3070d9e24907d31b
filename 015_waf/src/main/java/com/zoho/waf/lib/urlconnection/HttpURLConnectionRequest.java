package com.zoho.waf.lib.urlconnection;

import com.zoho.waf.lib.error.ResourceAccessException;
import com.zoho.waf.lib.urlconnection.error.URLConnectionException;
import com.zoho.waf.lib.urlconnection.util.URLUtil;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * An outbound http call of the app: URL and method.
 */
public class HttpURLConnectionRequest {

	private static final List<String> METHODS = Arrays.asList("GET", "HEAD", "POST", "PUT", "DELETE", "PATCH", "OPTIONS", "TRACE"); //No I18N

	private final URL url;
	private String method = "GET"; //No I18N

	public HttpURLConnectionRequest(URL url) {
		this.url = url;
	}

	public URL getURL() {
		return url;
	}


	/**
	 * Sets the http method of the call (GET when not known by the client); the scheme of the URL must be http(s).
	 */
	public void setMethod(String method) throws URLConnectionException, ResourceAccessException {
		URLUtil.validateURLScheme(url);
		if (method != null) {
			String upperCaseMethod = method.toUpperCase();
			if (!METHODS.contains(upperCaseMethod)) {
				throw new ResourceAccessException("Unsupported http method " + method + " for " + URLUtil.getMaskedUrl(url)); //No I18N
			}
			this.method = upperCaseMethod;
		}
	}
}
