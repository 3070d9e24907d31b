package com.zoho.waf.api.type;

import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.core.type.UploadedFileItem;
import com.zoho.waf.core.type.def.FormDataDefinition;
import com.zoho.waf.core.type.def.HttpResponseDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.error.GeneralException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Protocol neutral view of an incoming API request, as validated against the configured app APIs; its parts are
 * the components of a typed value for the rule engine.
 */
public interface APIDefinition extends TypeDefinition {

	enum PROTOCOL {
		HTTP
	}

	PROTOCOL getAPIProtocol();

	String getURI();

	String getFragment();

	String getMethod();

	String getContentType();

	String getRemoteAddr();

	String getServerName();

	int getServerPort();

	String getHeader(String name);

	Map<String, String[]> getHeaderMap();

	String getCookie(String name);

	Map<String, String> getAllCookies();

	String getParameter(String name);

	String[] getParameterValues(String name);

	String getQueryParameter(String name);

	String getBodyParameter(String name);

	Map<String, String[]> getQueryParameterMap();

	Map<String, String[]> getBodyParameterMap();

	/**
	 * Parameters taken from the request path by the path pattern of the matched API.
	 */
	default Map<String, String[]> getPathParameterMap() {
		WAFAppAPI appAPI = getAppAPI();
		return appAPI != null ? appAPI.getPathParameters(this) : Collections.<String, String[]>emptyMap();
	}

	String getValidatedParameter(String name);

	String getValidatedQueryParameter(String name);

	String[] getValidatedQueryParameters(String name);

	String getValidatedBodyParameter(String name);

	String[] getValidatedBodyParameters(String name);

	void addValidatedParam(String name);

	boolean isValidatedParam(String name);

	void addValidatedHeader(String name);

	void addValidatedCookie(String name);

	void addBodyParam(String name, String value);

	Map<String, List<UploadedFileItem>> getUploadedFiles() throws GeneralException;

	void addUploadedFile(String fieldName, UploadedFileItem file);

	Map<String, List<FormDataDefinition>> getBodyParts() throws IOException;

	FormDataDefinition getBodyPart(String name) throws IOException;

	Object getRequestBody() throws IOException;

	HttpResponseDefinition getResponse();

	WAFAppAPI getAppAPI();

	void setAppAPI(WAFAppAPI appAPI);
}
