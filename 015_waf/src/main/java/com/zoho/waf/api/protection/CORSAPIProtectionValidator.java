package com.zoho.waf.api.protection;

import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.type.def.HttpResponseDefinition;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Adds the CORS response headers for a request from an allowed origin; a request from another origin gets none, so
 * the browser keeps its response from the calling page.
 */
public class CORSAPIProtectionValidator extends APIProtectionValidator {

	private static final Logger LOGGER = Logger.getLogger(CORSAPIProtectionValidator.class.getName());

	private final CORSAPIProtectionRule config;

	public CORSAPIProtectionValidator(CORSAPIProtectionRule config, HttpAPIDefinition apiDefinition) {
		super(config, apiDefinition);
		this.config = config;
	}

	@Override
	public boolean checkProtection() {
		String origin = apiDefinition.getHeader("Origin");
		if (origin == null) {
			return true;
		}
		if (!config.isOriginAllowed(origin)) {
			LOGGER.log(Level.WARNING, "Cross origin request from a not allowed origin. Http API : {0}, Method : {1}, Origin : {2}", new Object[] { apiDefinition.getPath(), apiDefinition.getMethod(), origin });
			return false;
		}
		HttpResponseDefinition response = apiDefinition.getResponse();
		response.setHeader("Access-Control-Allow-Origin", origin);
		response.addHeader("Vary", "Origin");
		if (config.isAllowCredentials()) {
			response.setHeader("Access-Control-Allow-Credentials", "true");
		}
		if ("OPTIONS".equalsIgnoreCase(apiDefinition.getMethod()) && apiDefinition.getHeader("Access-Control-Request-Method") != null) {
			if (config.getAllowedMethods() != null) {
				response.setHeader("Access-Control-Allow-Methods", config.getAllowedMethods());
			}
			if (config.getAllowedHeaders() != null) {
				response.setHeader("Access-Control-Allow-Headers", config.getAllowedHeaders());
			}
			if (config.getMaxAge() != null) {
				response.setHeader("Access-Control-Max-Age", config.getMaxAge());
			}
		}
		return true;
	}
}
