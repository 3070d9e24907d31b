package com.zoho.waf.api.protection;

import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.List;

/**
 * Cross origin access allowed to the API.
 * @see CORSAPIProtectionValidator
 */
public class CORSAPIProtectionRule extends HttpAPIProtectionRule {

	public static final String ALLOWED_ORIGINS = "ALLOWED_ORIGINS";
	public static final String ALLOWED_METHODS = "ALLOWED_METHODS";
	public static final String ALLOWED_HEADERS = "ALLOWED_HEADERS";
	public static final String ALLOW_CREDENTIALS = "ALLOW_CREDENTIALS";
	public static final String MAX_AGE = "MAX_AGE";

	private List<String> allowedOrigins;
	private String allowedMethods;
	private String allowedHeaders;
	private boolean allowCredentials;
	private String maxAge;

	public CORSAPIProtectionRule(WAFApp app, DataFormat data) throws RuleException, APIException {
		super(app, data);
		String origins = data.getString(ALLOWED_ORIGINS);
		this.allowedOrigins = WAFCommonUtil.isValid(origins) ? StringUtil.splitToList(",", origins) : java.util.Collections.<String>emptyList();
		this.allowedMethods = data.getString(ALLOWED_METHODS);
		this.allowedHeaders = data.getString(ALLOWED_HEADERS);
		this.allowCredentials = WAFCommonUtil.toBoolean(data.get(ALLOW_CREDENTIALS));
		this.maxAge = data.getString(MAX_AGE);
	}

	public boolean isOriginAllowed(String origin) {
		return allowedOrigins.contains("*") || allowedOrigins.contains(origin);
	}

	public String getAllowedMethods() {
		return allowedMethods;
	}

	public String getAllowedHeaders() {
		return allowedHeaders;
	}

	public boolean isAllowCredentials() {
		return allowCredentials;
	}

	public String getMaxAge() {
		return maxAge;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		if (!allowedOrigins.isEmpty()) {
			data.put(ALLOWED_ORIGINS, StringUtil.joinToString(",", allowedOrigins));
		}
		if (allowedMethods != null) {
			data.put(ALLOWED_METHODS, allowedMethods);
		}
		if (allowedHeaders != null) {
			data.put(ALLOWED_HEADERS, allowedHeaders);
		}
		data.put(ALLOW_CREDENTIALS, allowCredentials);
		if (maxAge != null) {
			data.put(MAX_AGE, maxAge);
		}
		return data;
	}
}
