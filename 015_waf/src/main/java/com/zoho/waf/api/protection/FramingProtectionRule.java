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
 * Origins allowed to frame the API response.
 * @see FramingProtectionValidator
 */
public class FramingProtectionRule extends HttpAPIProtectionRule {

	public static final String ORIGIN_PARAM_NAME = "ORIGIN_PARAM_NAME";
	public static final String ORIGIN_COOKIE_NAME = "ORIGIN_COOKIE_NAME";
	public static final String DEFAULT_VALUE = "DEFAULT_VALUE";
	public static final String SAME_ORIGIN = "SAME_ORIGIN";

	private String originParamName;
	private String originCookieName;
	private String defaultValue;
	private boolean sameOrigin;

	public FramingProtectionRule(WAFApp app, DataFormat data) throws RuleException, APIException {
		super(app, data);
		this.originParamName = data.getString(ORIGIN_PARAM_NAME);
		this.originCookieName = data.getString(ORIGIN_COOKIE_NAME);
		String value = data.getString(DEFAULT_VALUE);
		this.defaultValue = value != null ? value + " " : "";
		this.sameOrigin = WAFCommonUtil.toBoolean(data.get(SAME_ORIGIN));
	}

	public String getOriginParamName() {
		return originParamName;
	}

	public String getOriginCookieName() {
		return originCookieName;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public boolean isSameOrigin() {
		return sameOrigin;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		data.put(ORIGIN_PARAM_NAME, originParamName);
		data.put(ORIGIN_COOKIE_NAME, originCookieName);
		if (!defaultValue.isEmpty()) {
			data.put(DEFAULT_VALUE, defaultValue.trim());
		}
		data.put(SAME_ORIGIN, sameOrigin);
		return data;
	}
}
