package com.zoho.waf.util;

import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.UploadedFileItem;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.validator.ParsedObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.output.DeferredFileOutputStream;

/**
 * Static helpers that read, split and rebuild request parameters, and remove temporary upload
 * files.
 */
public class HttpRequestUtil
{
	private static final Logger LOGGER = Logger.getLogger(HttpRequestUtil.class.getName());

    /**
     * Returns the value of the specified component 
     * which is defined in the based policy after it is validated.
     *
     * @param   component   component which is defined in the policy
     * @param   request     http request object
     * @return  validated component value   
     */
    public static Object getValidatedComponentValue(Component component, HttpRequestDefinition request)
    {
        // Anything that is not an HTTP_REQUEST_COMPONENT, and FILE or COOKIE, which have no case
        // here, reaches the final return null.
        if(component instanceof HttpRequestDefinition.HTTP_REQUEST_COMPONENT)
        {
			switch((HttpRequestDefinition.HTTP_REQUEST_COMPONENT) component)
            {
                case URI :
                    return request.getURI();

                case METHOD :
                    return request.getMethod();

                case REMOTE_IP :
                    return request.getRemoteAddr();

                case QUERY_STRING :
                    return request.getQueryString();

                case QUERY_PARAM :
                    return request.getQueryParameterMap();

                case DOMAIN :
                    return request.getServerName();

                case PORT :
                    return request.getServerPort();

                case BODY_PARAM :
                    return request.getBodyParameterMap();

                case BODY :
                	try
                	{
						return request.getRequestBody();
					}
					catch(IOException e)
					{
						// Falls back to the full parameter-map when the body cannot be read
						LOGGER.log(Level.SEVERE, "{0}", e.getMessage());
					}

                // Keep this case directly after BODY. When the body read throws, control falls
                // through to here.
                case PARAM :
                    return request.getParameterMap();

                case HEADER :
                    return request.getHeaderMap();

                case RESPONSE :
                    return request.getResponse();
            }
        }
        return null;
    }

    /**
     * Returns the url path of the request.
     *
     * @param   servletPath path of the servlet to which the request is directed.
     * @param   pathInfo    additional path infomation
     * @return  url path of the request
     */
    public static String getPath(String servletPath, String pathInfo)
    {
        // Null parts count as empty, so both null gives "" and "/app" with "/x" gives "/app/x".
        String uri = (servletPath != null) ? servletPath : "";

        if(pathInfo != null)
        {
            uri += pathInfo;
        }
        return uri;
    }

    /**
     * Returns the url parameter-map of the request.
     *
     * @param   characterEncoding     encoding type of the request if it is specified.
     * @param   queryString	query-string of the request
     * @return  url parameter-map of the request.
     */
    public static Map<String, String[]> getQueryParameterMap(String characterEncoding, String queryString)
    {
        Map<String, String[]> queryParameterMap = new HashMap<String, String[]>();

		// A null encoding or query string yields an empty map, because no default charset is
		// assumed.
		if(!(characterEncoding == null || queryString == null)) 
		{
			String[] params = queryString.split("&");

			for(String param : params)
			{
				if(WAFCommonUtil.isValid(param))
				{
					// Limit 2 splits only at the first '=', so "a=b=c" gives name "a" and value
					// "b=c".
					String[] paramNameValuePair = param.split("=", 2);

					String queryParamName = decode(paramNameValuePair[0], characterEncoding);

					// Use an empty String if 'param' having no ' = '
					String queryParamValue = "";

					if(paramNameValuePair.length > 1)
					{
						queryParamValue = decode(paramNameValuePair[1], characterEncoding);
					}
					// A null here means decoding failed, and the whole pair is dropped rather than
					// kept undecoded.
					if(!(queryParamName == null || queryParamValue == null))
					{
						// Add the param name and value pair to parameter map on successful parsing
						MapUtil.addToMap(queryParameterMap, queryParamName, queryParamValue);
					}
				}
			}
		}

        return queryParameterMap;
    }

	/**
	* Returns URL decoded data of the given input.
	* @param input Encoded data
	* @param characterEncoding charset used to encode data
	*/
	private static String decode(String input, String characterEncoding)
	{
		try
		{		
			// A null input becomes the text "null". URLDecoder also turns '+' into a space and
			// rejects malformed escapes such as "%zz"; the broad catch turns that into null.
			return (input == null) ? "null" : URLDecoder.decode(input, characterEncoding);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Error in character decoding : {0}", e.getMessage());
			return null;
		}
	}

    /**
     * Returns the body parameter-map of the request.
     *
     * @param   queryParameterMap       query parameter-map of the request
     * @param   fullParameterMap        full parameter-map of the request
     * @return  body parameter-map of the request.
     */
    public static Map<String, String[]> extractBodyParameters(Map<String, String[]> queryParameterMap, Map<String, String[]> fullParameterMap)
    {
        Map<String, String[]> bodyParameterMap = new HashMap<String, String[]>();

        // A null or empty full map gives an empty result. A null query map copies every full entry
        // as a body entry.
        if((fullParameterMap != null) && (!fullParameterMap.isEmpty()))
        {
			for(Map.Entry<String, String[]> parameterEntry : fullParameterMap.entrySet())
            {
                String paramName = parameterEntry.getKey();

                String[] paramValue = parameterEntry.getValue();

                if(queryParameterMap != null)
                {
                    String[] queryParamValue = queryParameterMap.get(paramName);
					
                    if(queryParamValue != null)
                    {
                        // Find the parameters which are specified only in the body excluding query parameters...
                        List<String> paramValueAsList = new ArrayList<String>(Arrays.asList(paramValue));

                        // removeAll drops every occurrence. Full a=[1,1,2] with query a=[1] leaves
                        // a=[2], so a body value equal to a query value is not kept.
                        paramValueAsList.removeAll(Arrays.asList(queryParamValue));

                        if(paramValueAsList.isEmpty())
                        {
                            // A name whose values all came from the query string is left out
                            // entirely.
                            continue;
                        }
                        // Update the value of 'paramName'
                        paramValue = paramValueAsList.toArray(new String[paramValueAsList.size()]);
                    }
                }
                // Names absent from the query map keep the same array instance as the full map.
                bodyParameterMap.put(paramName, paramValue);
            }
        }
        return bodyParameterMap;
    }

    /**
     * Returns the modified parameter-map of the specified parameter-map with empty parameters removed.
     *
     * @param   superParameterMap       specified parameter-map
     * @return  the modified parameter-map of the specified parameter-map with empty parameters removed
     */
    public static Map<String, String[]> removeEmptyParameterValues(Map<String, String[]> superParameterMap)
    {
        // The input must be non-null. It is only read, and a new map is returned.
        Map<String, String[]> parameterMap = new HashMap<String, String[]>(superParameterMap.size());

        for(Map.Entry<String, String[]> paramEntry : superParameterMap.entrySet())
        {
            if(!WAFCommonUtil.isEmpty(paramEntry.getValue()))
            {
                parameterMap.put(paramEntry.getKey(), paramEntry.getValue());
            }
        }
        return parameterMap;
    }

    /**
     * Deletes the temporary file(s) used to store the uploaded file
     *
     * @param   uploadedFiles   Map of uploaded file item list
     * @param   dfos            DeferredFileOutputStream which contains the uploaded file(s) in an input stream...
     */
    public static void cleanUpTempFiles(Map<String, List<UploadedFileItem>> uploadedFiles, DeferredFileOutputStream dfos)
    {
        if(uploadedFiles != null)
        {
            for(List<UploadedFileItem> files : uploadedFiles.values())
            {
                for(UploadedFileItem fileItem : files)
                {
                    // The result of delete is not checked, so a file that cannot be removed stays
                    // on disk.
                    fileItem.getTmpFile().delete();
                }
            }
            uploadedFiles = null;
        }
        // Only a stream that went past its threshold to disk has a file to remove.
        if((dfos != null) && (!dfos.isInMemory()))
        {
            File outputFile = dfos.getFile();

            if((outputFile != null) && (outputFile.exists()))
            {
                outputFile.delete();
            }
        }
    }

    /**
     * Returns the parsed value of the specified component.
     *
     * @param   specifiedComponent      parsed component which will be retrieved ......
     * @param   request                 http request object
     * @return  parsed value of the specified component.
     */
    public static ParsedObject getParsedComponentValue(HttpRequestDefinition.HTTP_REQUEST_COMPONENT specifiedComponent, HttpAPIDefinition request)
    {
        Object value = null;
        
        try
        {
        	// A null component makes the switch throw, and that is wrapped below too. BODY and
        	// RESPONSE have no case and give a ParsedObject holding null.
        	switch(specifiedComponent)
			{
				case URI :
					value = request.getURI();
					break;

				case METHOD :
					value = request.getMethod();
					break;

				case REMOTE_IP :
					value = request.getRemoteAddr();
					break;

				case QUERY_STRING :
					value = request.getParsedQueryString();
					break;

				case QUERY_PARAM :
					value = request.getParsedQueryParameterMap();
					break;

				case DOMAIN :
					value = request.getServerName();
					break;

				case PORT :
					value = request.getServerPort();
					break;

				case BODY_PARAM :
					value = request.getParsedBodyParameterMap();
					break;

				case PARAM :
					value = request.getParsedParameterMap();
					break;

				case HEADER :
					value = request.getParsedHeaderMap();
					break;

				case FILE :
					value = request.getParsedUploadedFiles();
					break;

				case COOKIE :
					value = request.getParsedCookies();
					break;
			}
		}
		catch(Exception e)
		{
			// Every parse failure surfaces as an unchecked exception carrying the
			// REQUEST_PARSING_FAILED message, with the cause kept.
			throw new RuntimeException(ParseErrorCode.REQUEST_PARSING_FAILED.getMessage(), e);
		}
        return new ParsedObject(value);
    }

    /**
     * Returns the query-string constructed from the specified parameter-map using the specified character-encoding.
     *
     * @param   paramMap            parameter-map ......
     * @param   characterEncoding   encoding type of the parameter-map if it is specified.
     * @return  constructed query-string from the specified parameter-map using the specified character-encoding.
     */
    public static String constructQueryString(Map<String, String[]> paramMap, String characterEncoding)
    {
        // A null or empty map gives null, not an empty string.
        if((paramMap == null) || (paramMap.isEmpty()))
        {
            return null;
        }

        StringBuilder params = new StringBuilder();

        Iterator<String> paramNames = paramMap.keySet().iterator();

        while(paramNames.hasNext())
        {
            String name = paramNames.next();

            // With no encoding, names and values go out raw.
            String encodedName = (characterEncoding != null) ? encode(name, characterEncoding) : name;

            for(String value : paramMap.get(name))
            {
                if(characterEncoding != null)
                {
					value = encode(value, characterEncoding);
                }
				// Each value repeats the name, so {a=[1,2]} gives "a=1&a=2" once the trailing '&'
				// is cut. Key order is the map's iteration order.
				params.append(encodedName).append("=").append(value).append("&");
			}
        }
        // To remove the last "&" symbol...
        params.setLength(params.length() - 1);

        return params.toString();
    }

	/**
	* Returns URL safe encoded data.
	* @param input data to be encoded
	* @param characterEncoding charset used to encode data
	*/
	private static String encode(String input, String characterEncoding)
	{
		try
		{
			// A null input becomes "null" here as well. An unsupported charset is logged and
			// yields null.
			return HttpUtil.encode(input, characterEncoding);
		}
		catch(UnsupportedEncodingException e)
		{
			LOGGER.log(Level.SEVERE, "The UnsupportedEncoding Exception : {0} occurred while encoding queryString", e.getMessage());
			return null;
		}
	}
}
