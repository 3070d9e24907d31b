/*
 * Static helpers for talking to the agent server. The credential getters delegate to
 * AgentConstants, with overloads keyed by a zuid, while proxy, timeout, host and port settings are
 * read from AgentConfigCache on every call. addParams turns a URL, an export format, a parameter
 * map and an optional zip file into an HttpPost. It first appends the fixed query parameters
 * through addQueryParams and checkAndAppendQMark, then chooses either a multipart body or a
 * form-encoded body, and all encoding goes through eQ.
 */
package com.zoho.agent.utils;

import com.zoho.agent.system.duckdb.AgentConfigCache;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;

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

    /**
     * Boolean.valueOf is true only for "true" in any letter case; null or any other text gives
     * false.
     */
    public static Boolean isProxyNeeded()
    {
        return Boolean.valueOf(AgentConfigCache.getConfigProperty("PROXY"));
    }

    public static String getConnectionTimeOut()
    {
        // Returned as the raw config string, not parsed into a number.
        return AgentConfigCache.getConfigProperty("CONNECTIONTIMEOUT");
    }

    public static String getProxyHost()
    {
        return AgentConfigCache.getConfigProperty("PROXY_HOST");
    }

    public static String getProxyPort()
    {
        return AgentConfigCache.getConfigProperty("PROXY_PORT");
    }

    public static String getProxyUser()
    {
        return AgentConfigCache.getConfigProperty("PROXY_USERNAME");
    }

    public static String getProxyPassword()
    {
        return AgentConfigCache.getConfigProperty("PROXY_PASSWORD");
    }

    public static String getServerURL()
    {
       return  "https://" + AgentConfigCache.getConfigProperty("HOST").trim() +  ":" + AgentConfigCache.getConfigProperty("PORT").trim();
    }
    /**
     * serverHost is used as given without trimming; only the port comes from config.
     */
    public static String getServerURL(String serverHost)
    {
       return  "https://" + serverHost +  ":" + AgentConfigCache.getConfigProperty("PORT").trim();
    }
  
    public static HttpPost addParams(String url, String action, String exportFormat, Map<?, ?> params, File zipFile) throws IOException
    {
            url = addQueryParams(url, action, exportFormat);
            final HttpPost meth = new HttpPost(url);

            // An existing zip forces a multipart body; here every key and value is cast to String,
            // so a list value raises ClassCastException instead of being expanded.
            if (zipFile != null && zipFile.exists())
            {
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                if (params != null)
                {
                    for (Map.Entry<?, ?> entry : params.entrySet())
                    {
                        builder.addTextBody((String) entry.getKey(), (String) entry.getValue(), ContentType.TEXT_PLAIN);
                    }
                }
                // The zip travels as part ZIP_FILE, with its own file name as the filename.
                builder.addBinaryBody("ZIP_FILE", zipFile, ContentType.DEFAULT_BINARY, zipFile.getName());
                meth.setEntity(builder.build());
            }
            else if (params != null)
            {
                // Without a zip, params become an application/x-www-form-urlencoded body with each
                // key and value URL-encoded; when both zipFile and params are absent, no entity is
                // set.
                StringBuilder postData = new StringBuilder();
                for (Map.Entry<?, ?> entry : params.entrySet())
                {
                	Object value = entry.getValue();
                	if(value instanceof List)
                	{
                		// a list value is sent as the same key repeated once per element
                		List<?> valList = (List<?>)value;
                		int j = valList.size();
                		for(int i=0; i<j; i++)
                		{
	                		String encodedKey = eQ(String.valueOf(entry.getKey()));
	                		String encodedValue = eQ(String.valueOf(valList.get(i)));
	                		postData.append(encodedKey).append("=").append(encodedValue).append("&");
                		}
                	}
                	else
	                {
	                    String encodedKey = eQ(String.valueOf(entry.getKey()));
	                    String encodedValue = eQ(String.valueOf(value));
	                    postData.append(encodedKey).append("=").append(encodedValue).append("&");
	                }
                }
                // Drops the trailing '&'; entries a=[1,2] then b=x give a=1&a=2&b=x, and an empty
                // map leaves an empty body.
                if(postData.length()>0)
                {
                	postData.deleteCharAt(postData.length()-1);
                }
                StringEntity entity = new StringEntity(postData.toString(), StandardCharsets.UTF_8);
                entity.setContentType("application/x-www-form-urlencoded");
                meth.setEntity(entity);
            }

        return meth;
    }

    /**
     * exportFormat passes through URLEncoder, which rejects null, so it must be set.
     */
    static String addQueryParams(String url, String action, String exportFormat) throws IOException {
        url = checkAndAppendQMark(url);
        url += "&ZOHO_ERROR_FORMAT=XML&ZOHO_OUTPUT_FORMAT=" + eQ(exportFormat) + "&ZOHO_API_VERSION=1.0";
        return url;
    }


    /**
     * "/a" becomes "/a?", "/a?x=1" becomes "/a?x=1&", and "/a?x=1&" is returned unchanged.
     */
    public static String checkAndAppendQMark(String url)
    {
        if (!url.contains("?"))
        {
            url = url + "?";
        }
        else if (url.charAt(url.length() - 1) != '&')
        {
            url = url + "&";
        }
        return url;
    }
   
    /**
     * Form encoding in UTF-8, so spaces become '+' and reserved characters are percent-escaped; "a
     * b&c" gives "a+b%26c".
     */
    protected static String eQ(String value) 
    {
            return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
