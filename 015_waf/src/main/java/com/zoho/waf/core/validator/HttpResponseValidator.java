package com.zoho.waf.core.validator;

import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.def.HttpResponseDefinition;

/**
 * Validates an HTTP response by the rules of its components and properties.
 */
public class HttpResponseValidator extends StructuredDefinitionValidator<HttpResponseDefinition> {

	public HttpResponseValidator(ValueRule rule, Object input) {
		super(rule, input, HttpResponseDefinition.class);
	}
}
