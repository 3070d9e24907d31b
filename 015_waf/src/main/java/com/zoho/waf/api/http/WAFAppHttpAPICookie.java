package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.format.DataFormat;

/**
 * Rule of a cookie of an API (or a default cookie of the app).
 */
public class WAFAppHttpAPICookie extends WAFAppHttpAPIParam {

	public WAFAppHttpAPICookie(WAFApp app, DataFormat data) throws APIException, RuleException {
		super(app, data);
	}
}
