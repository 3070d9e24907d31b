package com.zoho.waf.api.protection;

import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.rule.RuleException;

/**
 * Base of the validators that apply one protection rule of an API to a request.
 */
public abstract class APIProtectionValidator {

	protected final HttpAPIProtectionRule protectionRule;
	protected final HttpAPIDefinition apiDefinition;

	public APIProtectionValidator(HttpAPIProtectionRule protectionRule, HttpAPIDefinition apiDefinition) {
		this.protectionRule = protectionRule;
		this.apiDefinition = apiDefinition;
	}

	/**
	 * @return true when the request passes the protection
	 * @throws APIValidationException when the request must be rejected
	 */
	public abstract boolean checkProtection() throws APIValidationException, APIParseException, RuleException;
}
