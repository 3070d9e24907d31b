package com.zoho.url.parameter;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A name and value sent with a request: as a header, a url parameter or a body parameter
 */
public class ZAURLParameter
{
	private final String paramName;
	private final String paramValue;

	public ZAURLParameter(String paramName, String paramValue)
	{
		this.paramName = paramName;
		this.paramValue = paramValue;
	}

	public String getParamName()
	{
		return paramName;
	}

	public String getParamValue()
	{
		return paramValue;
	}

	/**
	 * @return String - the parameter as an encoded name=value pair of a url or form body
	 */
	public String getURLParameter()
	{
		return URLEncoder.encode(paramName, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(paramValue == null ? "" : paramValue, StandardCharsets.UTF_8);
	}
}
