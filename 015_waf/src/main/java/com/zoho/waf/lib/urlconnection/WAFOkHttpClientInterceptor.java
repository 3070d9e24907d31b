/*
 * Adapts an intercepted call object whose public request() method returns the real request. call
 * swaps that request into the params map before delegating to the base interceptor, which then
 * reads its url() and method() here. Reflection failures while unwrapping the call are rethrown as
 * WAFInstrumentClassException, while failures reading url or method are logged and yield null.
 */
package com.zoho.waf.lib.urlconnection;

import com.zoho.waf.instrumentation.WAFInstrumentClassException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFOkHttpClientInterceptor extends HttpRequestInterceptor {

	private static final Logger LOGGER = Logger.getLogger(WAFOkHttpClientInterceptor.class.getName());
	private static final String REQUEST = "request";
	private static final String URL = "url";
	private static final String METHOD = "method";

	@Override
	public void call(Map<String, Object> params) {
		// The intercepted okHttpClient call object holds the request object.
		// So we extracting the Request object and passing.
		Object call = params.get(HTTP_REQUEST);
		try {
			Method m = call.getClass().getMethod(REQUEST);
			m.setAccessible(true);
			Object req = m.invoke(call);
			// The entry is overwritten in the caller's map, so the base call's HTTP_REQUEST lookup
			// and its per-thread re-entry check both see the inner request, not the call.
			params.put(HTTP_REQUEST, req);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
				| SecurityException exception) {
			throw new WAFInstrumentClassException(exception);
		}
		super.call(params);
	}

	@Override
	public String getHttpMethod(Object requestObject) {
		try {
			Method m = requestObject.getClass().getMethod(METHOD);
			m.setAccessible(true);
			return m.invoke(requestObject).toString();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Unable to get request method. Exception :", e);
		}
		return null;
	}

	@Override
	public String getRequestUrl(Object requestObject) {
		try {
			Method m = requestObject.getClass().getMethod(URL);
			m.setAccessible(true);
			return m.invoke(requestObject).toString();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Unable to get request url. Exception :", e);
		}
		return null;
	}

}
