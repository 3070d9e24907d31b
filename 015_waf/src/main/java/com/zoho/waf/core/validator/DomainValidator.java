package com.zoho.waf.core.validator;

import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.def.DomainDefinition;

/**
 * Validates a domain name: parsed with the domain parser of the rule engine, then matched on its value, its levels
 * (TLD, SLD, LLD) and its properties.
 */
public class DomainValidator extends DefinitionValidator<DomainDefinition> {

	public DomainValidator(ValueRule rule, Object input) {
		super(rule, input, DomainDefinition.class);
	}
}
