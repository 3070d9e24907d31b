package com.zoho.waf.plugin.servlet;

import com.zoho.waf.core.type.def.HttpResponseDefinition;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The response of a wrapped request, as the response rules and protections see it (status, content type, headers).
 */
public class WAFResponseWrapper extends HttpServletResponseWrapper implements HttpResponseDefinition {

	public WAFResponseWrapper(WAFRequestWrapper request, HttpServletResponse response) {
		super(response);
	}
}
