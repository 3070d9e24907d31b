package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Validates the cookies that have a rule in the matched API, and the mandatory cookies.
 */
public class HttpRequestCookieValidator extends HttpRequestComponentValidator {

	private static final Logger LOGGER = Logger.getLogger(HttpRequestCookieValidator.class.getName());

	public HttpRequestCookieValidator(WAFAgentProxy agentProxy, HttpAPIDefinition inputAPIDefinition, WAFAppHttpAPI httpAPI) {
		super(agentProxy, inputAPIDefinition, httpAPI);
	}

	@Override
	void validate() throws APIValidationException, APIParseException, RuleException {
		HttpComponentRuleLookup cookieRules = httpAPI.getCookieRuleLookup();
		TreeSet<String> validatedMandatoryCookies = new TreeSet<>();
		Map<String, String> cookies = inputAPIDefinition.getParsedCookies();
		if (cookies != null) {
			for (Map.Entry<String, String> cookie : cookies.entrySet()) {
				WAFAppHttpAPIParam cookieRule = cookieRules.getByName(cookie.getKey());
				if (cookieRule == null) {
					continue;
				}
				if (cookieRule.isMandatory() && cookieRule.getName() != null) {
					validatedMandatoryCookies.add(cookieRule.getName());
				}
				if (cookieRule.getValueRule() != null) {
					boolean matched;
					try {
						matched = Validator.validate(cookieRule.getValueRule(), cookie.getValue()).isMatched();
					} catch (ParseException e) {
						LOGGER.log(Level.SEVERE, "Cookie Parsing failed. Http API : {0}, Method : {1}, Cookie : {2}", new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(), cookie.getKey() });
						throw new APIParseException(ParseErrorCode.REQUEST_PARSING_FAILED, e);
					} catch (ValidationException e) {
						LOGGER.log(Level.SEVERE, "Cookie Validation failed. Http API : {0}, Method : {1}, Cookie : {2}", new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(), cookie.getKey() });
						throw new APIValidationException(APIValidationErrorCode.INVALID_HTTP_API_PARAMETER, e);
					}
					if (!matched) {
						LOGGER.log(Level.SEVERE, "Invalid Cookie. Http API : {0}, Method : {1}, Remote IP : {2}, Cookie : {3}", new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(), inputAPIDefinition.getRemoteAddr(), cookie.getKey() });
						throw new APIValidationException(APIValidationErrorCode.INVALID_HTTP_API_PARAMETER);
					}
				}
				inputAPIDefinition.addValidatedCookie(cookie.getKey(), cookie.getValue());
			}
		}
		if (!validatedMandatoryCookies.equals(cookieRules.getMandatoryNames())) {
			LOGGER.log(Level.SEVERE, "Mandatory cookie is missing in the request. Http API : {0}, Method : {1}", new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod() });
			throw new APIValidationException(APIValidationErrorCode.MISSING_MANDATORY_PARAMETER);
		}
	}
}
