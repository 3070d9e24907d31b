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
 * Authentication required by an API: the named provider (AuthenticationProviderRegistry) must authenticate the request.
 */
public class AuthenticationRule extends HttpAPIProtectionRule {

	public static final String PROVIDER = "PROVIDER";

	private String providerName;

	public AuthenticationRule(WAFApp app, DataFormat data) throws RuleException, APIException {
		super(app, data);
		this.providerName = data.getString(PROVIDER);
	}

	public String getProviderName() {
		return providerName;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		if (providerName != null) {
			data.put(PROVIDER, providerName);
		}
		return data;
	}
}
