package com.zoho.waf.api.protection;

import com.zoho.waf.api.auth.AuthenticateAPI;
import com.zoho.waf.api.auth.AuthenticationProvider;
import com.zoho.waf.api.auth.AuthenticationProviderRegistry;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.core.validator.error.ValidatorErrorCode;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Authenticates the request with the provider named by the authentication rule of the API.
 */
public class AuthenticationValidator {

	private static final Logger LOGGER = Logger.getLogger(AuthenticationValidator.class.getName());

	private final AuthenticationRule rule;
	private final HttpAPIDefinition input;
	private ValidationResult result;

	public AuthenticationValidator(AuthenticationRule rule, HttpAPIDefinition input) {
		this.rule = rule;
		this.input = input;
	}

	public void validate() throws ValidationException, ParseException, APIValidationException {
		AuthenticationProvider provider = AuthenticationProviderRegistry.getAuthenticationProvider(rule.getProviderName());
		if (provider == null || !(input instanceof AuthenticateAPI)) {
			LOGGER.log(Level.SEVERE, "Authentication provider \"{0}\" not found for the rule \"{1}\"", new Object[] { rule.getProviderName(), rule.getName() });
			throw new ValidationException(ValidatorErrorCode.ERROR_INVALID_INPUT);
		}
		result = new ValidationResult((Rule) null, provider.authenticate(rule, (AuthenticateAPI) input));
		result.setValidatedObject(input);
	}

	public ValidationResult getResult() throws ValidationException {
		return result;
	}
}
