package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.http.HttpAPIAccessTracker;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.util.error.GeneralException;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Parses and validates the body of a request against the body parameter rules of its API, then runs the custom
 * protections of the body and file components. A multipart body is parsed last, after the cheaper checks.
 */
public class RequestBodyValidation {

	private static final Logger LOGGER = Logger.getLogger(RequestBodyValidation.class.getName());

	private final WAFAgentProxy agentProxy;
	private final WAFAppHttpAPI httpAPI;
	private final HttpAPICustomProtectionValidator customProtectionValidator;
	private final HttpAPIDefinition inputAPIDefinition;
	private final HttpAPIAccessTracker httpAPIAccessTracker;
	private Map<String, String[]> bodyParameterMap;

	public RequestBodyValidation(WAFAgentProxy agentProxy, WAFAppHttpAPI httpAPI, HttpAPICustomProtectionValidator customProtectionValidator, HttpAPIDefinition inputAPIDefinition, HttpAPIAccessTracker httpAPIAccessTracker) {
		this.agentProxy = agentProxy;
		this.httpAPI = httpAPI;
		this.customProtectionValidator = customProtectionValidator;
		this.inputAPIDefinition = inputAPIDefinition;
		this.httpAPIAccessTracker = httpAPIAccessTracker;
	}

	public boolean validateBodyLast() {
		return inputAPIDefinition.isMultiPartRequest();
	}

	public void parse() throws APIParseException {
		try {
			bodyParameterMap = inputAPIDefinition.getParsedBodyParameterMap();
			if (inputAPIDefinition.isMultiPartRequest()) {
				inputAPIDefinition.getParsedUploadedFiles();
			}
		} catch (GeneralException | RuntimeException e) {
			LOGGER.log(Level.SEVERE, "Request body parsing failed. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(), inputAPIDefinition.getRemoteAddr() });
			throw new APIParseException(ParseErrorCode.REQUEST_PARSING_FAILED, e);
		}
	}

	public void validate() throws APIValidationException, ParseException, RuleException {
		if (bodyParameterMap != null) {
			new HttpRequestBodyParamValidator(agentProxy, inputAPIDefinition, httpAPI, bodyParameterMap).validate();
		}
		if (customProtectionValidator != null) {
			customProtectionValidator.validateComponent(HttpRequestDefinition.HTTP_REQUEST_COMPONENT.BODY_PARAM);
			customProtectionValidator.validateComponent(HttpRequestDefinition.HTTP_REQUEST_COMPONENT.FILE);
		}
	}
}
