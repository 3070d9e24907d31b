package com.zoho.waf.core.validator;

import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.def.StringDefinition;

/**
 * Validates a user agent string, parsed with the user agent parser of the rule engine.
 */
public class UserAgentValidator extends DefinitionValidator<StringDefinition> {

	public UserAgentValidator(ValueRule rule, Object input) {
		super(rule, input, StringDefinition.class);
	}
}
