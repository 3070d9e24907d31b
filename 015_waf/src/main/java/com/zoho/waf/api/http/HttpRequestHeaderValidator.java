package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Validates the request headers that have a rule in the matched API (others pass: clients send many headers), the
 * mandatory headers, and the Content-Length against its rule.
 */
public class HttpRequestHeaderValidator extends HttpRequestComponentValidator {

	private static final Logger LOGGER = Logger.getLogger(HttpRequestHeaderValidator.class.getName());

	private WAFAppHttpAPIParam contentLengthHeader;

	public HttpRequestHeaderValidator(WAFAgentProxy agentProxy, HttpAPIDefinition inputAPIDefinition, WAFAppHttpAPIRequestHeader contentLengthHeader) {
		super(agentProxy, inputAPIDefinition, null);
		this.contentLengthHeader = contentLengthHeader;
	}

	public HttpRequestHeaderValidator(WAFAgentProxy agentProxy, HttpAPIDefinition inputAPIDefinition, WAFAppHttpAPI httpAPI) {
		super(agentProxy, inputAPIDefinition, httpAPI);
		this.contentLengthHeader = httpAPI.getContentLengthRequestHeader();
	}

	public void validatingContentLengthRequestHeader() throws APIValidationException, APIParseException, RuleException {
		long contentLength = inputAPIDefinition.getContentLengthFromHeader();
		if (contentLengthHeader == null || contentLength < 0 || contentLengthHeader.getValueRule() == null) {
			return;
		}
		validateValue(contentLengthHeader.getValueRule(), contentLengthHeader.getName(), String.valueOf(contentLength));
	}

	@Override
	void validate() throws APIValidationException, APIParseException, RuleException {
		HttpComponentRuleLookup headerRules = httpAPI.getRequestHeaderRuleLookup();
		TreeSet<String> validatedMandatoryHeaders = new TreeSet<>();
		Map<String, String[]> headers = inputAPIDefinition.getParsedHeaderMap();
		if (headers != null) {
			for (Map.Entry<String, String[]> header : headers.entrySet()) {
				WAFAppHttpAPIParam headerRule = headerRules.getByName(header.getKey());
				if (headerRule == null) {
					continue;
				}
				String[] values = split(header.getValue(), headerRule.getSplitSeparator());
				if (headerRule.getMaxOccurrence() != -1 && values.length > headerRule.getMaxOccurrence()) {
					LOGGER.log(Level.SEVERE, "Header {0} has count more than maximum requirement", header.getKey());
					throw new APIValidationException(APIValidationErrorCode.PARAMETER_MAX_OCCURRENCE_FAILED);
				}
				if (headerRule.isMandatory() && headerRule.getName() != null) {
					validatedMandatoryHeaders.add(headerRule.getName());
				}
				for (String value : values) {
					if (headerRule.getValueRule() != null) {
						validateValue(headerRule.getValueRule(), header.getKey(), value);
					}
					inputAPIDefinition.addValidatedHeader(header.getKey(), value);
				}
			}
		}
		if (!validatedMandatoryHeaders.equals(headerRules.getMandatoryNames())) {
			LOGGER.log(Level.SEVERE, "Mandatory header is missing in the request. Http API : {0}, Method : {1}", new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod() });
			throw new APIValidationException(APIValidationErrorCode.MISSING_MANDATORY_PARAMETER);
		}
	}

	private void validateValue(Rule rule, String headerName, String value) throws APIValidationException, APIParseException, RuleException {
		boolean matched;
		try {
			matched = Validator.validate(rule, value).isMatched();
		} catch (ParseException e) {
			LOGGER.log(Level.SEVERE, "Header Parsing failed. Http API : {0}, Method : {1}, Remote IP : {2}, Header : {3}", new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(), inputAPIDefinition.getRemoteAddr(), headerName });
			throw new APIParseException(ParseErrorCode.REQUEST_PARSING_FAILED, e);
		} catch (ValidationException e) {
			LOGGER.log(Level.SEVERE, "Header Validation failed. Http API : {0}, Method : {1}, Remote IP : {2}, Header : {3}", new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(), inputAPIDefinition.getRemoteAddr(), headerName });
			throw new APIValidationException(APIValidationErrorCode.INVALID_HTTP_API_PARAMETER, e);
		}
		if (!matched) {
			LOGGER.log(Level.SEVERE, "Invalid Header. Http API : {0}, Method : {1}, Remote IP : {2}, Header : {3}", new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(), inputAPIDefinition.getRemoteAddr(), headerName });
			throw new APIValidationException(APIValidationErrorCode.INVALID_HTTP_API_PARAMETER);
		}
	}
}
