/*
 * Reads the URI and method of an intercepted request by invoking its public no-argument getURI and
 * getMethod through reflection, and hands both to the base interceptor's call. Either lookup logs
 * at SEVERE and returns null rather than throwing.
 */
package com.zoho.waf.lib.urlconnection;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFJettyHttpClientInterceptor extends HttpRequestInterceptor {

	private static final Logger LOGGER = Logger.getLogger(WAFJettyHttpClientInterceptor.class.getName());

	private static final String GET_URI = "getURI";
	private static final String GET_METHOD = "getMethod";

	@Override
	public String getRequestUrl(Object requestObject) {
		try {
			Method getURI = requestObject.getClass().getMethod(GET_URI);
			getURI.setAccessible(true);
			// toString turns the returned URI object into the string the base call parses. A null
			// return throws here and ends in the catch.
			return getURI.invoke(requestObject).toString();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Unable to get request uri. Exception :", e);
		}
		return null;
	}

	@Override
	public String getHttpMethod(Object requestObject) {
		try {
			Class<?> clz = requestObject.getClass();
			Method m = clz.getMethod(GET_METHOD);
			m.setAccessible(true);
			return m.invoke(requestObject).toString();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Unable to get request method. Exception :", e);
		}
		return null;
	}
	

}
