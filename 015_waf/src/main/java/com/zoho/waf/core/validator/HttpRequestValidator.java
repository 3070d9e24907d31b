package com.zoho.waf.core.validator;

import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.def.HttpRequestDefinition;

/**
 * Validates an HTTP request by the rules of its components and properties.
 */
public class HttpRequestValidator extends StructuredDefinitionValidator<HttpRequestDefinition> {

	public HttpRequestValidator(ValueRule rule, Object input) {
		super(rule, input, HttpRequestDefinition.class);
	}
}
