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
 * The API must be called with a solved CAPTCHA.
 * @see CaptchaProtectionValidator
 */
public class CaptchaProtectionRule extends HttpAPIProtectionRule {

	public static final String CAPTCHA_PROVIDER = "CAPTCHA_PROVIDER";

	private String captchaProviderName;

	public CaptchaProtectionRule(WAFApp app, DataFormat data) throws RuleException, APIException {
		super(app, data);
		this.captchaProviderName = data.getString(CAPTCHA_PROVIDER);
	}

	public String getCaptchaProviderName() {
		return captchaProviderName;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		if (captchaProviderName != null) {
			data.put(CAPTCHA_PROVIDER, captchaProviderName);
		}
		return data;
	}
}
