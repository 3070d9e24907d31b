/*
 * Contract for a named check that authenticates an API input against a rule, failing with a
 * validation error.
 */
package com.zoho.waf.api.auth;

import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.protection.AuthenticationRule;

public interface AuthenticationProvider {
	public boolean authenticate(AuthenticationRule authenticationRule, AuthenticateAPI input) throws APIValidationException;
	public String getProviderName();
}
