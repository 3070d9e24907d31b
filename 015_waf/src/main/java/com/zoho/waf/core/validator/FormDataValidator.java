package com.zoho.waf.core.validator;

import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.def.FormDataDefinition;

/**
 * Validates a part of a multipart form by the rules of its components and properties.
 */
public class FormDataValidator extends StructuredDefinitionValidator<FormDataDefinition> {

	public FormDataValidator(ValueRule rule, Object input) {
		super(rule, input, FormDataDefinition.class);
	}
}
