package com.zoho.waf.core.template;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleErrorCode;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Validates an array input against the template the rule refers to: the array has at most the template's max size
 * elements, and each element matches the template's homogenous array rule, or the rule of the component whose
 * index range holds the element's index.
 */
public abstract class IndexValueTemplateValidator extends TemplateValidator<IndexValueTemplate> {

	private static final Logger LOGGER = Logger.getLogger(IndexValueTemplateValidator.class.getName());

	public IndexValueTemplateValidator(ValueRule rule, Object input) {
		super(rule, input);
	}

	@Override
	protected IndexValueTemplate getTemplate() throws RuleException {
		Object reference = valueRule.getReference();
		Template template = reference != null ? rule.getRuleEngineManager().getTemplate(reference.toString()) : null;
		if (!(template instanceof IndexValueTemplate)) {
			LOGGER.log(Level.SEVERE, "Array template \"{0}\" not found", reference);
			throw new RuleException(RuleErrorCode.INVALID_RULE_REFERENCE);
		}
		return (IndexValueTemplate) template;
	}

	@Override
	protected boolean validateTemplate(IndexValueTemplate template) throws ValidationException, ParseException, RuleException {
		if (getParsedObject() == null) {
			return false;
		}
		int size = computeCollectionSize();
		if (template.getMaxSize() != -1 && size > template.getMaxSize()) {
			return false;
		}
		for (int index = 0; index < size; index++) {
			Rule elementRule = getRule(template, index);
			if (elementRule == null) {
				return false;
			}
			ValidationResult elementResult = Validator.validate(elementRule, getObject(index));
			result.addCollectionRuleResult(elementResult);
			if (!elementResult.isMatched()) {
				return false;
			}
		}
		return true;
	}

	private static Rule getRule(IndexValueTemplate template, int index) {
		if (template.getHomogenousArrayRule() != null) {
			return template.getHomogenousArrayRule();
		}
		if (template.getIndexMap() != null) {
			for (TemplateComponent component : template.getIndexMap().values()) {
				if (component.isAtPosition(index)) {
					return component.getRule();
				}
			}
		}
		return null;
	}
}
