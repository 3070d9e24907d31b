package com.zoho.waf.api.protection;

import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.type.def.HttpResponseDefinition;

/**
 * Sets the caching headers of the API response from its cache protection rule.
 */
public class HttpCacheProtectionValidator extends APIProtectionValidator {

	private final HttpCacheProtectionRule config;

	public HttpCacheProtectionValidator(HttpCacheProtectionRule config, HttpAPIDefinition apiDefinition) {
		super(config, apiDefinition);
		this.config = config;
	}

	@Override
	public boolean checkProtection() {
		HttpResponseDefinition response = apiDefinition.getResponse();
		String cacheControl = config.getCacheControl();
		response.setHeader("Cache-Control", cacheControl);
		if (cacheControl.contains("no-store") || cacheControl.contains("no-cache")) {
			response.setHeader("Pragma", "no-cache");
			response.setHeader("Expires", "0");
		}
		return true;
	}
}
