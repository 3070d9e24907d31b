package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.RuleSet;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.validator.error.ValidationException;

/**
 * Validates the components of a structured input, each with the rule of the set named after it.
 */
public class RuleComponentSetValidator extends RuleSetValidator {

	private TypeDefinition typeDefinition;

	public RuleComponentSetValidator(RuleSet ruleSet, Object input) {
		super(ruleSet, input);
	}

	@Override
	protected void parse() throws ParseException {
		if (!(input instanceof TypeDefinition)) {
			throw new ParseException(ParseErrorCode.ERROR_INVALID_INPUT);
		}
		this.typeDefinition = (TypeDefinition) input;
	}

	@Override
	public TypeDefinition getParsedObject() throws ParseException {
		if (typeDefinition == null) {
			parse();
		}
		return typeDefinition;
	}

	@Override
	protected boolean validateRule(Rule rule) throws ValidationException, ParseException, RuleException {
		for (Component component : getParsedObject().getComponents().values()) {
			if (component.getName().equals(rule.getName())) {
				ValidationResult componentResult = Validator.validate(rule, getParsedObject().getParsedComponentValue(component).getValue());
				getResult().addComponentResult(component, componentResult);
				getResult().addCollectionRuleResult(componentResult);
				return componentResult.isMatched();
			}
		}
		return false;
	}
}
