package com.zoho.waf.core.rule.action;

import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.util.format.DataFormat;

/**
 * Action that asks the client for a captcha. The challenge is raised by the caller that reads the action type
 * ({@link ACTION_TYPE#CAPTCHA}); the validation itself goes on.
 */
public class CaptchaAction extends Action {

	public CaptchaAction(DataFormat data) {
		super(data);
	}

	@Override
	public ACTION_TYPE getType() {
		return ACTION_TYPE.CAPTCHA;
	}

	@Override
	public void doAction(Object input, Rule rule, ValidationResult result) {
		// The captcha is presented by the caller, from the action type.
	}
}
