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
 * The HTTP methods the app accepts.
 */
public class HttpMethodProtectionRule extends HttpAPIProtectionRule {

	public static final String ALLOWED_METHODS = "ALLOWED_METHODS";

	private List<String> allowedMethods;

	public HttpMethodProtectionRule(WAFApp app, DataFormat data) throws RuleException, APIException {
		super(app, data);
		String methods = data.getString(ALLOWED_METHODS);
		this.allowedMethods = WAFCommonUtil.isValid(methods) ? StringUtil.splitToList(",", StringUtil.toUpperCase(methods)) : java.util.Collections.<String>emptyList();
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		if (!allowedMethods.isEmpty()) {
			data.put(ALLOWED_METHODS, StringUtil.joinToString(",", allowedMethods));
		}
		return data;
	}
}
