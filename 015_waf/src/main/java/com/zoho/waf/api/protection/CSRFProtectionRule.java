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
 * CSRF protection: the verification token (VERIFICATION_ID_NAME, a body parameter or header) must equal the client id cookie.
 * @see CSRFProtectionValidator
 */
public class CSRFProtectionRule extends HttpAPIProtectionRule {

	public static final String VERIFICATION_ID_NAME = "VERIFICATION_ID_NAME";
	public static final String USER_SESSION = "USER_SESSION";

	private String verificationIDName;
	private boolean userSession;

	public CSRFProtectionRule(WAFApp app, DataFormat data) throws RuleException, APIException {
		super(app, data);
		this.verificationIDName = data.getString(VERIFICATION_ID_NAME);
		this.userSession = WAFCommonUtil.toBoolean(data.get(USER_SESSION));
	}

	public String getVerificationIDName() {
		return verificationIDName;
	}

	public boolean isUserSession() {
		return userSession;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		data.put(VERIFICATION_ID_NAME, verificationIDName);
		data.put(USER_SESSION, userSession);
		return data;
	}
}
