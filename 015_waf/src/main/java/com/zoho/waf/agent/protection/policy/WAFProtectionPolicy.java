/*
 * Extends the base policy with a mode, a protection type and a skip-others flag, read from and
 * written back to the same DataFormat keys. getInstance reads the protection type from a record to
 * choose the concrete subclass to build.
 */
package com.zoho.waf.agent.protection.policy;

import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class WAFProtectionPolicy extends WAFPolicy {
	
	public static final String MODE = "MODE"; //No I18N
	public static final String PROTECTION_TYPE = "PROTECTION_TYPE"; //No I18N
	public static final String SKIP_OTHERS = "SKIP_OTHERS"; //No I18N
	
	/**
	 * Each type carries a resource name string, returned by getResourceName.
	 */
	public static enum PROTECTION_POLICY_TYPE {
		AUTHENTICATION("AuthenticationPolicy"),
		AUTHORIZATION("AuthorizationPolicy"),
		CAPTCHA("CaptchaProtectionPolicy"),
		CORS("CORSAPIProtectionPolicy"),
		CSRF("CSRFProtectionPolicy"),
		METHOD("HttpMethodProtectionPolicy"),
		FRAMING("FramingProtectionPolicy"),
		HTTP_CACHE("HttpCacheProtectionPolicy"),
		HSTS("HSTSAPIProtectionPolicy"),
		MATRIX_PARAM("MatrixParamProtectionPolicy"),
		REMOTE_IP("RemoteIPProtectionPolicy"),
		SQL_INJECTION("SQLInjectionProtection"),
		PATH_TRAVERSAL("PathTraversalProtectionPolicy"),
		SSRF("SSRFProtection"),
		XSS("XSSProtection"),
		OS_COMMAND_INJECTION("CommandInjectionProtection"),
		CODE_INJECTION("CodeInjectionProtection"),
		RATE_LIMIT("RateLimitProtectionPolicy"),
		GEO_FENCE("GeoFenceProtectionPolicy");
		
		private String resourceName;
		
		private PROTECTION_POLICY_TYPE(String name) {
			resourceName = name;
		}
		
		public String getResourceName() {
			return resourceName;
		}
	}
	
	private String mode;
	private PROTECTION_POLICY_TYPE protectionPolicyType;
	private boolean skipOthers;
	
	public WAFProtectionPolicy(DataFormat data) throws RuleException {
		super(data);
		mode = data.getString(MODE);
		// As with the base TYPE key, the value must be an exact constant name such as "REMOTE_IP".
		protectionPolicyType = PROTECTION_POLICY_TYPE.valueOf(data.getString(PROTECTION_TYPE));
		skipOthers = WAFCommonUtil.toBoolean(data.get(SKIP_OTHERS));
	}

	public String getMode() {
		return mode;
	}

	public PROTECTION_POLICY_TYPE getProtectionPolicyType() {
		return protectionPolicyType;
	}
	
	public boolean isSkipOthers() {
		return skipOthers;
	}
	
	public static WAFProtectionPolicy getInstance(DataFormat dataFormat) throws RuleException {
		// Only REMOTE_IP has a subclass here, so every other valid type returns null and callers
		// must handle it. Unknown names throw from valueOf before the switch is reached.
		PROTECTION_POLICY_TYPE type = PROTECTION_POLICY_TYPE.valueOf(dataFormat.getString(PROTECTION_TYPE));
		switch(type) {
			case REMOTE_IP :
				return new WAFRemoteIPProtectionPolicy(dataFormat);
		}
		return null;
	}
	
	@Override
	public DataFormat getData(FormatFactory formatter) {
		// Base keys are written first, then the three extra keys go into the same record. The
		// enum's default toString yields the constant name that the constructor's valueOf expects.
		DataFormat data = super.getData(formatter);
		data.put(MODE, getMode());
		data.put(PROTECTION_TYPE, getProtectionPolicyType().toString());
		data.put(SKIP_OTHERS, isSkipOthers());
		return data;
	}

}
