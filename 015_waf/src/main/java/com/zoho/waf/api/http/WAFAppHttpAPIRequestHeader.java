package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.format.DataFormat;

/**
 * Rule of a request header of an API (or a default request header of the app); the name is matched case-insensitively.
 */
public class WAFAppHttpAPIRequestHeader extends WAFAppHttpAPIParam {

	public WAFAppHttpAPIRequestHeader(WAFApp app, DataFormat data) throws APIException, RuleException {
		super(app, data);
	}

	@Override
	public boolean isNameMatched(String componentName) {
		return name != null ? name.equalsIgnoreCase(componentName) : super.isNameMatched(componentName);
	}
}
