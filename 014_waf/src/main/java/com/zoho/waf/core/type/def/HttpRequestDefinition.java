package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.validator.ParsedObject;

import java.io.IOException;
import java.util.Map;

/**
 * A HTTP request as seen by the rules: its parts (components) are validated by the component rules of a HTTP request rule.
 */
public interface HttpRequestDefinition extends TypeDefinition {

	/**
	 * Parts of a request a rule can target.
	 */
	enum HTTP_REQUEST_COMPONENT implements Component {
		URI, REMOTE_IP, DOMAIN, PORT, METHOD, HEADER, QUERY_STRING, QUERY_PARAM, BODY_PARAM, PARAM, FILE, BODY(false),
		RESPONSE(false), PATH_PARAM, SCHEME, COOKIE;

		private final boolean allowedForLearn;

		HTTP_REQUEST_COMPONENT() {
			this(true);
		}

		HTTP_REQUEST_COMPONENT(boolean allowedForLearn) {
			this.allowedForLearn = allowedForLearn;
		}

		@Override
		public boolean isAllowedForLearn() {
			return allowedForLearn;
		}
	}

	String getHeader(String name);

	String getRemoteAddr();

	String getURI();

	String getMethod();

	String getQueryString();

	String getServerName();

	int getServerPort();

	Map<String, String[]> getQueryParameterMap();

	Map<String, String[]> getBodyParameterMap();

	Map<String, String[]> getParameterMap();

	Map<String, String[]> getHeaderMap();

	Object getRequestBody() throws IOException;

	HttpResponseDefinition getResponse();

	@Override
	ParsedObject getParsedComponentValue(Component component);

	@Override
	void setValidatedComponentValue(Component component, Object value);

	@Override
	Object getValidatedComponentValue(Component component);

	/**
	 * @return the full URL of the request: scheme, host, port (if not the scheme's default), URI and query string.
	 */
	default String getURL() {
		int port = getServerPort();
		String scheme = port == 443 || port == 8443 ? "https" : "http";
		StringBuilder url = new StringBuilder(scheme).append("://").append(getServerName());
		if (port > 0 && port != 80 && port != 443) {
			url.append(':').append(port);
		}
		if (getURI() != null) {
			url.append(getURI());
		}
		if (getQueryString() != null) {
			url.append('?').append(getQueryString());
		}
		return url.toString();
	}

	@Override
	default Map<Integer, Component> getComponents() {
		return TypeDefinition.toComponentMap(HTTP_REQUEST_COMPONENT.values());
	}
}
