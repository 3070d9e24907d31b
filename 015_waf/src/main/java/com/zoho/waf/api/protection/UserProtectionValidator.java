package com.zoho.waf.api.protection;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.type.HttpAPIDefinition;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * After authentication: the request must carry the principal the authentication set.
 */
public class UserProtectionValidator extends APIProtectionValidator {

	private static final Logger LOGGER = Logger.getLogger(UserProtectionValidator.class.getName());

	private final WAFAgentProxy agentProxy;

	public UserProtectionValidator(WAFAgentProxy agentProxy, HttpAPIDefinition apiDefinition) {
		super(null, apiDefinition);
		this.agentProxy = agentProxy;
	}

	@Override
	public boolean checkProtection() throws APIValidationException {
		if (apiDefinition.getRemoteUserPrincipal() == null) {
			LOGGER.log(Level.SEVERE, "No authenticated principal. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[] { apiDefinition.getPath(), apiDefinition.getMethod(), apiDefinition.getRemoteAddr() });
			throw new APIValidationException(APIValidationErrorCode.AUTHENTICATION_FAILED);
		}
		return true;
	}
}
