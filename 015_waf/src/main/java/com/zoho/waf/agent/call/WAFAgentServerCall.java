package com.zoho.waf.agent.call;

import com.zoho.waf.agent.AgentAuthenticator;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.call.error.WAFAgentServerCallErrorCode;
import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.agent.error.WAFAgentException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A call of the agent to the WAF server (waf.server.host): path, query parameters and headers, signed by the
 * agent authenticator when one is configured. A status other than 2xx fails the call.
 */
abstract class WAFAgentServerCall {

	private static final Logger LOGGER = Logger.getLogger(WAFAgentServerCall.class.getName());

	static final String PORTAL_ID = "portalId"; //No I18N
	static final String APP_ID = "appId"; //No I18N
	private static final int CONNECT_TIMEOUT = 30 * 1000;
	private static final int READ_TIMEOUT = 60 * 1000;

	private final WAFAgentProxy agentProxy;
	private final String path;
	private final Map<String, String> queryParams = new LinkedHashMap<>();
	private final Map<String, String> headers = new LinkedHashMap<>();

	WAFAgentServerCall(WAFAgentProxy agentProxy, String path) {
		this.agentProxy = agentProxy;
		this.path = path;
	}

	public WAFAgentProxy getAgentProxy() {
		return agentProxy;
	}

	public void addQueryParam(String name, String value) {
		if (value != null) {
			queryParams.put(name, value);
		}
	}

	public void addPortalIdToQueryParam() {
		addQueryParam(PORTAL_ID, agentProxy.getWAFPortal().getPortalID());
	}

	public void addAppIdToQueryParam() {
		addQueryParam(APP_ID, String.valueOf(agentProxy.getWAFApp().getAppAutoId()));
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public void addJsonRequestContentTypeHeader() {
		addHeader("Content-Type", "application/json; charset=UTF-8"); //No I18N
	}

	/**
	 * Opens the connection to the server URL of the call with its headers and credentials.
	 */
	HttpURLConnection openConnection(String method) throws WAFAgentServerCallException {
		String serverHost = agentProxy.getWAFServerHost();
		if (serverHost == null) {
			throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.INVALID_SERVER_URL);
		}
		String url = (serverHost.contains("://") ? serverHost : "https://" + serverHost) + path + toQueryString(queryParams); //No I18N
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			AgentAuthenticator authenticator = agentProxy.getAgentAuthenticator();
			if (authenticator != null) {
				authenticator.authenticate(connection);
			}
			return connection;
		} catch (IOException | IllegalArgumentException e) {
			throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.INVALID_SERVER_URL, e);
		} catch (WAFAgentException e) {
			throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.SERVER_CONNECTION_FAILED, e);
		}
	}

	/**
	 * @return the body of the response of the connection, once the status is checked
	 */
	String readResponse(HttpURLConnection connection) throws WAFAgentServerCallException {
		try {
			int status = connection.getResponseCode();
			if (status < 200 || status > 299) {
				LOGGER.log(Level.SEVERE, "WAF server call {0} failed with status {1}", new Object[] { path, status });
				throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.SERVER_RESPONSE_ERROR,
						new IOException("HTTP " + status + " from " + path)); //No I18N
			}
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int read; (read = in.read(buffer)) != -1;) {
					out.write(buffer, 0, read);
				}
				return new String(out.toByteArray(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.SERVER_CONNECTION_FAILED, e);
		} finally {
			connection.disconnect();
		}
	}

	static String toQueryString(Map<String, String> params) {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			query.append(query.length() == 0 ? '?' : '&').append(encode(param.getKey())).append('=').append(encode(param.getValue()));
		}
		return query.toString();
	}

	static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8"); //No I18N
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
