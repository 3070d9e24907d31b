package com.zoho.waf.api.protection;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.api.auth.AuthenticateAPI;
import com.zoho.waf.api.auth.AuthorizationProvider;
import com.zoho.waf.api.auth.AuthorizationProviderRegistry;
import com.zoho.waf.api.auth.WAFRoleFeatureOperation;
import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.core.validator.error.ValidatorErrorCode;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Authorizes the request for the API: by the provider of the authorization rule, or else by the roles of the user
 * that grant the rule's feature operation.
 */
public class AuthorizationValidator {

	private static final Logger LOGGER = Logger.getLogger(AuthorizationValidator.class.getName());

	private final AuthorizationRule rule;
	private final HttpAPIDefinition input;
	private final WAFAppHttpAPI httpAPI;
	private ValidationResult result;

	public AuthorizationValidator(AuthorizationRule rule, HttpAPIDefinition input, WAFAppHttpAPI httpAPI) {
		this.rule = rule;
		this.input = input;
		this.httpAPI = httpAPI;
	}

	public void validate() throws ValidationException, ParseException {
		boolean authorized;
		if (rule.getProviderName() != null) {
			AuthorizationProvider provider = AuthorizationProviderRegistry.getAuthorizationProvider(rule.getProviderName());
			if (provider == null || !(input instanceof AuthenticateAPI)) {
				LOGGER.log(Level.SEVERE, "Authorization provider \"{0}\" not found for the rule \"{1}\"", new Object[] { rule.getProviderName(), rule.getName() });
				throw new ValidationException(ValidatorErrorCode.ERROR_INVALID_INPUT);
			}
			authorized = provider.authorize(rule, (AuthenticateAPI) input, httpAPI);
		} else {
			authorized = hasFeatureOperation();
		}
		result = new ValidationResult((Rule) null, authorized);
		result.setValidatedObject(input);
	}

	private boolean hasFeatureOperation() throws ValidationException {
		Map<String, WAFRoleFeatureOperation> roles;
		try {
			roles = WAFAgentProxy.getInstance().getWAFApp().getRoleFeatureOperation();
		} catch (WAFAgentException e) {
			throw new ValidationException(ValidatorErrorCode.ERROR_INVALID_INPUT);
		}
		if (roles == null) {
			return false;
		}
		for (WAFRoleFeatureOperation role : roles.values()) {
			if (role.isAllowed(rule.getFeature(), rule.getOperation()) && input.isUserAuthorized(role.getRoleName())) {
				return true;
			}
		}
		return false;
	}

	public ValidationResult getResult() throws ValidationException {
		return result;
	}
}
