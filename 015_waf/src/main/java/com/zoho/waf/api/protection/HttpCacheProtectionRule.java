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
 * Caching allowed for the API response (the Cache-Control value, no-store by default).
 * @see HttpCacheProtectionValidator
 */
public class HttpCacheProtectionRule extends HttpAPIProtectionRule {

	public static final String CACHE_CONTROL = "CACHE_CONTROL";

	private String cacheControl;

	public HttpCacheProtectionRule(WAFApp app, DataFormat data) throws RuleException, APIException {
		super(app, data);
		String value = data.getString(CACHE_CONTROL);
		this.cacheControl = value != null ? value : "no-store";
	}

	public String getCacheControl() {
		return cacheControl;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		data.put(CACHE_CONTROL, cacheControl);
		return data;
	}
}
