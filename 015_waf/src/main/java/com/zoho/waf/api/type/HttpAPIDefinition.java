/*
 * Describes an HTTP request as the WAF API layer sees it, joining the generic API definition with
 * the HTTP request definition. Headers, cookies, query parameters, body parameters and uploaded
 * files are each exposed as a parsed map, with add methods for recording parsed or validated
 * entries. Headers, cookies, query and body parameters also have a check for whether a given name
 * was validated. It also carries the authenticated principal and token, HIP verification state,
 * trace id and client id.
 */
package com.zoho.waf.api.type;

import com.zoho.waf.api.auth.Token;
import com.zoho.waf.api.auth.WAFPrincipal;
import com.zoho.waf.core.type.UploadedFileItem;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.util.error.GeneralException;

import java.util.List;
import java.util.Map;

public interface HttpAPIDefinition extends APIDefinition, HttpRequestDefinition {

    String getPath();
    
    WAFPrincipal getRemoteUserPrincipal();

	boolean isWebHttpAPI();
	
	boolean isMultiPartRequest();
	
	Token getAuthenticatedToken();
	
	boolean isWriteAPI();
	
	long getContentLengthFromHeader();

	void setHIPVerified(boolean verified);
	
	boolean isHIPVerified();
	
	Map<String,String[]> getParsedHeaderMap();

	void addValidatedHeader(String key, String value);
	
	boolean isValidatedHeader(String headerName);

	Map<String,String> getParsedCookies();

	void addValidatedCookie(String key, String value);
	
	boolean isValidatedCookie(String cookieKey);
	
	void setMethod(String httpMethod);
	
	boolean isUserAuthorized(String userName);

	/**
	 * The default does nothing, so implementations that hold nothing to release need not override
	 * it.
	 */
	public default void clean() {
	}

	/**
	 * Every implementation reports HTTP unless it overrides this default.
	 */
	@Override
	public default APIDefinition.PROTOCOL getAPIProtocol() {
		return APIDefinition.PROTOCOL.HTTP;
	}
    
    //Query & Parsed Parameter Access

    Map<String,String[]> getParsedQueryParameterMap();

	public void addValidatedQueryParam(String param, String paramValue);

	public String[] getQueryParameterValues(String queryParam);

	@Override
	public String getQueryParameter(String queryParam);

	public void addParsedBodyParam(String param, String paramValue);

	public Map<String, String[]> getParsedBodyParameterMap();

	public String[] getBodyParameterValues(String param);

	@Override
	public String getBodyParameter(String param);
	
	void addValidatedBodyParam(String param, String value);
	
	public Map<String, String[]> getParsedParameterMap();
    
	public void addValidatedParam(String param, String paramValue);
	
	/**
	 * Reading uploaded files is declared to throw GeneralException, so callers must handle that
	 * failure.
	 */
	public Map<String, List<UploadedFileItem>> getParsedUploadedFiles() throws GeneralException;
	
	public void addParsedUploadedFile(String paramName, UploadedFileItem uploadedFileItem);

	public void addValidatedUploadedFile(String paramName, UploadedFileItem uploadedFileItem);

	public void setTraceId(String traceId);
	
	public void setClientId(String clientId);

	public String getParsedQueryString();

	public boolean isQueryParamValidated(String param);

	public boolean isBodyParamValidated(String param);
}
