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
 * HTTP Strict Transport Security of the app: the Strict-Transport-Security response header it asks for.
 */
public class HSTSAPIProtectionRule extends HttpAPIProtectionRule {

	public static final String MAX_AGE = "MAX_AGE";
	public static final String INCLUDE_SUB_DOMAINS = "INCLUDE_SUB_DOMAINS";
	public static final String PRELOAD = "PRELOAD";

	private long maxAge;
	private boolean includeSubDomains;
	private boolean preload;

	public HSTSAPIProtectionRule(WAFApp app, DataFormat data) throws RuleException, APIException {
		super(app, data);
		this.maxAge = data.get(MAX_AGE) != null ? WAFCommonUtil.toLong(data.get(MAX_AGE)) : 31536000L;
		this.includeSubDomains = WAFCommonUtil.toBoolean(data.get(INCLUDE_SUB_DOMAINS));
		this.preload = WAFCommonUtil.toBoolean(data.get(PRELOAD));
	}

	public String getHeaderValue() {
		return "max-age=" + maxAge + (includeSubDomains ? "; includeSubDomains" : "") + (preload ? "; preload" : "");
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		data.put(MAX_AGE, maxAge);
		data.put(INCLUDE_SUB_DOMAINS, includeSubDomains);
		data.put(PRELOAD, preload);
		return data;
	}
}
