package com.zoho.waf.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

public final class HttpUtil
{
	private static final Logger LOGGER = Logger.getLogger(HttpUtil.class.getName());
	/**
	* String constant used to define ISC Signature.
	*/
	public static final String ISC_SIGNATURE = "iscsignature";
	/**
	* String constant used to define HTTP header "Authorization".
	*/
	public static final String AUTHORIZATION = "Authorization";
	/**
	* String constant used to define Authorization header "SystemAuth".
	*/
	public static final String SYSTEM_AUTH = "SystemAuth ";
	/**
	* String constant used to define "https://" prefix of url.
	*/
	public static final String HTTPS_PROTOCOL = "https://";
	/**
	* String constant used to define "http://" prefix of url.
	*/
	public static final String HTTP_PROTOCOL = "http://";
	/**
	* String constant used to define "https" HTTP scheme.
	*/
	public static final String HTTPS_SCHEMA = "https";
	/**
	* String constant used to define "http" HTTP scheme.
	*/
	public static final String HTTP_SCHEMA = "http";

    /**
     * Returns a string solely composed of ONLY the parameter String constructed from the specified parameter-map.
     *
     * @param   paramMap    parameter-map
     * @return  String solely composed of ONLY the parameter String constructed from the specified parameter-map.
     */
    public static String constructParams(Map<String, String> paramMap) throws UnsupportedEncodingException
    {
        // A null or empty map gives null.
        if((paramMap == null) || (paramMap.isEmpty()))
        {
            return null;
        }

        StringBuilder params = new StringBuilder();

        Iterator<String> paramNames = paramMap.keySet().iterator();

        while(paramNames.hasNext())
        {
            String name = paramNames.next();


            String value = paramMap.get(name);

            // Names are appended as given, only values are UTF-8 encoded, and the trailing '&' is
            // kept: {a="x y"} gives "a=x+y&".
            params.append(name).append("=").append(encode(value)).append("&");
        }
        return params.toString();
    }
    private static Object encode(String value) throws UnsupportedEncodingException
	{
		return encode(value, "UTF-8");
	}

	/**
	* Returns URL safe encoded data.
	* @param input data to be encoded
	* @param characterEncoding charset used to encode data
	*/
	public static String encode(String input, String characterEncoding) throws UnsupportedEncodingException
	{
		// A null input becomes the literal "null", so a missing value is sent as that text. Spaces
		// encode as '+'.
		return (input == null) ? "null" : URLEncoder.encode(input, characterEncoding);
	}

    /**
     * Returns the query-string constructed from the specified parameter-map.
     *
     * @param   paramMap    parameter-map ......
     * @return  constructed query-string from the specified parameter-map.
     */
    public static String constructParamsFromMap(Map<String, String[]> paramMap) throws UnsupportedEncodingException
    {
        if((paramMap == null) || (paramMap.isEmpty()))
        {
            return null;
        }

        StringBuilder params = new StringBuilder();

        Iterator<String> paramNames = paramMap.keySet().iterator();

        while(paramNames.hasNext())
        {
			String name = paramNames.next();


            for(String value : paramMap.get(name))
            {
                // Unlike constructParams, the last '&' is cut: {a=[1,2]} gives "a=1&a=2". Names
                // stay unencoded.
                params.append(name).append("=").append(encode(value)).append("&");
            }
		}
		 // To remove the last "&" symbol...
		params.setLength(params.length() - 1);
		

		return params.toString();
	}
}
