package com.zoho.waf.api.protection;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.http.CSRFTokenUtil;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.rule.RuleException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * This protection validates that the CSRF Token present in the request (body parameter
 * or header) matches the WAF CSRF Cookie and that there is no CSRF Token with the same
 * CSRF Protection name as query parameter.
 * </p>
 * Throws APIValidationException if a token is missing or sent in the query string.
 * 
 * @see CSRFProtectionRule
 */
public class CSRFProtectionValidator extends APIProtectionValidator {
	/**
	 * Logger instance of CSRFProtectionValidator
	 */
	private static final Logger LOGGER = Logger.getLogger(CSRFProtectionValidator.class.getName());
	private static final String SET_COOKIE = "Set-Cookie";
	private static final Map<String, String> CSRF_TOKEN_CACHE = new HashMap<String, String>();
	/**
	 * CSRF Protection rule object
	 */
	private CSRFProtectionRule csrfProtectionConfig;
	
	/**
	 * CSRF Protection validator instance is created with given parameters
	 * @param config CSRF Protection Rule
	 * @param apiDefinition HTTP API Definition object
	 */
	public CSRFProtectionValidator(CSRFProtectionRule config, HttpAPIDefinition apiDefinition) {
		super(config, apiDefinition);
		csrfProtectionConfig = config;
	}

	@Override
	public boolean checkProtection() throws APIValidationException, APIParseException, RuleException {
		String clientIdName = null;
		try {
			// Without the agent the client cookie name is unknown, so this is reported as
			// AGENT_NOT_INITIALIZED rather than as a token error.
			clientIdName = WAFAgentProxy.getInstance().getClientIdName();
		} catch(WAFAgentException wafe) {
			LOGGER.log(Level.SEVERE, "Exception while WAFAgentProxyInstance", wafe);
			throw new APIValidationException(APIValidationErrorCode.AGENT_NOT_INITIALIZED);
		}
		String clientID = apiDefinition.getCookie(clientIdName);
		if(clientID == null) {
			LOGGER.log(Level.SEVERE, "CSRF Client Token not found. Http API : {0}, Method : {1}, Remote IP : {2}, Client ID Name: {3}", 
					new Object[]{apiDefinition.getPath(), apiDefinition.getMethod(), apiDefinition.getRemoteAddr(), clientIdName});
			throw new APIValidationException(APIValidationErrorCode.CSRF_TOKEN_NOT_FOUND);
		}
		String csrfComponentName = csrfProtectionConfig.getVerificationIDName();
		
		// A token in the query string fails the request even when it matches the cookie.
		String value = apiDefinition.getQueryParameter(csrfComponentName);
		if(value != null) {
			LOGGER.log(Level.SEVERE, "CSRF Verification Token is not allowed to sent in query string. Http API : {0}, Method : {1}, Remote IP : {2}, Verification ID Name: {3}", 
					new Object[]{apiDefinition.getPath(), apiDefinition.getMethod(), apiDefinition.getRemoteAddr(), csrfComponentName});
			throw new APIValidationException(APIValidationErrorCode.INVALID_CSRF_TOKEN);
		}
		
		// The body parameter wins; the header is read only when no body parameter of that name
		// exists.
		value = apiDefinition.getBodyParameter(csrfComponentName);
		if(value == null) {
			value = apiDefinition.getHeader(csrfComponentName);
			if(value == null) {
				LOGGER.log(Level.SEVERE, "CSRF Verification Token not found. Http API : {0}, Method : {1}, Remote IP : {2}, Verification ID Name: {3}", 
						new Object[]{apiDefinition.getPath(), apiDefinition.getMethod(), apiDefinition.getRemoteAddr(), csrfComponentName});
				throw new APIValidationException(APIValidationErrorCode.CSRF_TOKEN_NOT_FOUND);
			}
		}
		// This is a plain, case-sensitive string comparison. For user-session rules, a match must
		// also pass the session token check, and that check decides the result.
		if(clientID.equals( value)) {
			if(csrfProtectionConfig.isUserSession()) {
				return CSRFTokenUtil.isUserSessionCSRFToken(apiDefinition, clientID);
			}
			return true;
		}
		return false;
	}
	
}
