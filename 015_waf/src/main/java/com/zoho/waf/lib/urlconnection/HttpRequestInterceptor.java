package com.zoho.waf.lib.urlconnection;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFExecutor;
import com.zoho.waf.instrumentation.WAFInstrumentClassException;
import com.zoho.waf.lib.error.ResourceAccessException;
import com.zoho.waf.lib.urlconnection.error.URLConnectionException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * Base executor that checks one outgoing HTTP request. Subclasses only say how to read the URL and
 * method from their client's request object.
 */
public class HttpRequestInterceptor implements WAFExecutor {

	private static final ThreadLocal<Object> INTERCEPTED = new ThreadLocal<>();
	protected static String HTTP_REQUEST = "HttpRequest";

	@Override
	public void call(Map<String, Object> params) {
		Object req = params.get(HTTP_REQUEST);
		if (!WAFAgentProxy.isInstanceInitialised()) {
			return;
		}
		// Skips the check when this thread is already checking the same request object, so
		// re-entry does not check it twice.
		if (INTERCEPTED.get() == req) {
			return;
		}
		INTERCEPTED.set(req);
		try {
			URL url;
			url = new URL(getRequestUrl(req));
			HttpURLConnectionRequest request = new HttpURLConnectionRequest(url);
			request.setMethod(getHttpMethod(req));
			HttpAccess httpAccess = new HttpAccess(request);
			httpAccess.before();
		} catch (RuntimeException | URLConnectionException | ResourceAccessException | MalformedURLException exception) {
			// Every failure is rethrown as WAFInstrumentClassException.
			throw new WAFInstrumentClassException(exception);
		} finally {
			// Cleared in finally so that a failed check does not leave the marker set and skip a
			// later call with the same object.
			INTERCEPTED.remove();
		}
	}

	/**
	 * Override this method to get Http Method for different httpclients.
	 * 
	 * @param requestObject -- request object.
	 * @return HttpMethod.
	 */
	protected String getHttpMethod(Object requestObject) {
		return null;
	}

	/**
	 * Override this method to get request Url for different httpClients.
	 * 
	 * @param requestObject -- request object.
	 * @return requestUrl
	 */
	protected String getRequestUrl(Object requestObject) {
		return null;
	}
}
