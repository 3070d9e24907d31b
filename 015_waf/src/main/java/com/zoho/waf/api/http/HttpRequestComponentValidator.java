package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.rule.RuleException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Base of the validators of one kind of request component (query params, body params, headers, cookies) against the
 * rules of the matched API.
 */
abstract class HttpRequestComponentValidator {

	protected final WAFAgentProxy agentProxy;
	protected final HttpAPIDefinition inputAPIDefinition;
	protected final WAFAppHttpAPI httpAPI;

	HttpRequestComponentValidator(WAFAgentProxy agentProxy, HttpAPIDefinition inputAPIDefinition, WAFAppHttpAPI httpAPI) {
		this.agentProxy = agentProxy;
		this.inputAPIDefinition = inputAPIDefinition;
		this.httpAPI = httpAPI;
	}

	abstract void validate() throws APIValidationException, APIParseException, RuleException;

	/**
	 * Splits each value at the separator of the component rule (none: the values as they are).
	 */
	String[] split(String[] values, String separator) {
		if (separator == null || separator.isEmpty()) {
			return values;
		}
		List<String> splitValues = new ArrayList<>();
		for (String value : values) {
			for (String part : value.split(Pattern.quote(separator), -1)) {
				splitValues.add(part);
			}
		}
		return splitValues.toArray(new String[0]);
	}
}
