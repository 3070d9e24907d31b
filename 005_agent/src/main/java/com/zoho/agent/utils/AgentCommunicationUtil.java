/*
 * Collects the agent's connection settings and builds outgoing HTTP POST requests. The getters
 * read credentials through AgentConstants and read proxy, timeout and host values from the agent
 * config properties. addParamsAndHeaders is the request builder: it first extends the URL with
 * fixed query parameters through addQueryParams. It then sets the headers and fills the body
 * either as a multipart upload with a zip file or as plain form parameters. The returned method is
 * not executed here; the caller sends it.
 */
package com.zoho.agent.utils;

import com.adventnet.zoho.client.report.ReportClientHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.PartBase;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.util.URIUtil;

public class AgentCommunicationUtil
{
	public static String getRefreshToken(Long zuid)
	{
		return AgentConstants.getRefreshToken(zuid);
	}
	
	public static String getRefreshToken()
	{
		return AgentConstants.getRefreshToken();
	}
	
	public static String getClientID()
	{
		return AgentConstants.getClientId();
	}
	public static String getClientID(Long zuid)
	{
		return AgentConstants.getClientId(zuid);
	}
	
	public static String getClientSecret()
	{
		return AgentConstants.getClientSecret();
	}
	public static String getClientSecret(Long zuid)
	{
		return AgentConstants.getClientSecret(zuid);
	}
	
	public static Boolean isProxyNeeded()
	{
	    // A missing or non-"true" PROXY value yields false.
	    return Boolean.valueOf(AgentConstants.getAgentConfig().getProperty("PROXY"));
	}
	
	public static String getConnectionTimeOut()
	{
	    return AgentConstants.getAgentConfig().getProperty("CONNECTIONTIMEOUT");
	}
	
	public static String getProxyHost()
	{
	    return AgentConstants.getAgentConfig().getProperty("PROXY_HOST");
	}
	
	public static String getProxyPort()
	{
		return AgentConstants.getAgentConfig().getProperty("PROXY_PORT");
	}
	
	public static String getProxyUser()
	{
		return AgentConstants.getAgentConfig().getProperty("PROXY_USERNAME");
	}
	
	public static String getProxyPassword()
	{
		return AgentConstants.getAgentConfig().getProperty("PROXY_PASSWORD");
	}

        public static String getServerURL()
        {
            return "https://" + AgentConstants.getAgentConfig().getProperty("HOST").trim() + ":" + AgentConstants.getAgentConfig().getProperty("PORT").trim();
        }
	
	public static HttpMethod addParamsAndHeaders(String url, String exportFormat, Map<?, ?> params, NameValuePair[] nameValueHeader) throws IOException {
		return addParamsAndHeaders(url, exportFormat, params, nameValueHeader, null);
	}
	public static HttpMethod addParamsAndHeaders(String url, String exportFormat, Map<?, ?> params, NameValuePair[] nameValueHeader, File zipFile) throws IOException {
	   url = addQueryParams(url, exportFormat);
	    PostMethod meth = new PostMethod(url);
		// Cookies in responses are ignored, so no session state carries between requests built
		// here.
		meth.getParams().setCookiePolicy(CookiePolicy.IGNORE_COOKIES);
	    if (nameValueHeader != null) {
	    	for(NameValuePair nameValuePair: nameValueHeader) {
	    		// Null entries in the header array are skipped instead of failing the whole
	    		// request.
	    		if(nameValuePair == null) {
	    			continue;
	    		}
	    		meth.setRequestHeader(nameValuePair.getName(), nameValuePair.getValue());
	        }
	    }
       // A zip file that is given but does not exist falls through to the form-parameter branch,
       // and the request is sent without it.
       if(zipFile != null && zipFile.exists()) {
        	List<PartBase> part = new ArrayList<>();
        	if(params != null) {
	        	params.entrySet().stream().map(o -> (Map.Entry<?, ?>)o).forEach((ent) -> {
	        		Object value = ent.getValue();
	        		// A List value expands into one part per item under the same name, e.g.
	        		// {A:[1,2]} gives two A parts; null values are left out.
	        		if(value instanceof List) {
	        			List<?> valList = (List<?>) value;
                        valList.forEach(item -> {
							part.add(new StringPart(String.valueOf(ent.getKey()), String.valueOf(item), "UTF-8"));
						});
		        	} else if (value!=null){
                        part.add(new StringPart(String.valueOf(ent.getKey()), String.valueOf(value), "UTF-8"));
                    }
	        	});
        	}
        	// The file part is added after all string parts, under the fixed name ZIP_FILE.
        	part.add(new FilePart("ZIP_FILE", zipFile));
        	Part[] p = new Part[part.size()];
	    	p = part.toArray(p);
        	// The multipart entity replaces form encoding, so parameters travel as UTF-8 string
        	// parts in the body.
        	meth.setRequestEntity(new MultipartRequestEntity(p, meth.getParams()));
        } 
        else if(params != null) {
        	// Same expansion as the multipart branch: list items repeat the key, and null values
        	// are dropped.
        	params.entrySet().stream().map(o -> (Map.Entry<?, ?>)o).forEach((ent) -> {
        		Object value = ent.getValue();
        		if(value instanceof List) {
        			List<?> valList = (List<?>) value;
                    valList.forEach(item -> {
                        meth.addParameter(String.valueOf(ent.getKey()), String.valueOf(item));
					});
	        	}
        		else if (value!=null) {
                    meth.addParameter(String.valueOf(ent.getKey()), String.valueOf(value));
                }
        		
        	});	
        }
	    return meth;     
	}
	
	/**
	 * After checkAndAppendQMark adjusts the URL, fixed parameters are appended requesting XML
	 * errors, the given output format and API version 1.0. The format is URL-encoded, so "JSON"
	 * adds "...&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_API_VERSION=1.0".
	 */
	static String addQueryParams(String url, String exportFormat) throws IOException {
		url = ReportClientHelper.checkAndAppendQMark(url);
		url += "&ZOHO_ERROR_FORMAT=XML&ZOHO_OUTPUT_FORMAT="+eQ(exportFormat)+"&ZOHO_API_VERSION=1.0";;
		return url;
	}

	private static String eQ(String value) throws URIException {
		// Encodes for the query part in UTF-8, so reserved characters in the format cannot break
		// the parameter list.
		return URIUtil.encodeWithinQuery(value, "UTF-8");
	}
}
