package com.zoho.waf.core.template;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.RuleErrorCode;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Validates a key-value input (JSON object, properties) against the template the rule refers to:
 * the input has at most the template's max size entries, only keys the template defines,
 * and each value matches the rule of its key.
 */
public abstract class KeyValueTemplateValidator extends TemplateValidator<Template> {

	private static final Logger LOGGER = Logger.getLogger(KeyValueTemplateValidator.class.getName());

	public KeyValueTemplateValidator(ValueRule rule, Object input) {
		super(rule, input);
	}

	protected abstract Set<String> getKeys();

	@Override
	protected Template getTemplate() throws RuleException {
		Object reference = valueRule.getReference();
		Template template = reference != null ? rule.getRuleEngineManager().getTemplate(reference.toString()) : null;
		if (template == null) {
			LOGGER.log(Level.SEVERE, "Template \"{0}\" not found", reference);
			throw new RuleException(RuleErrorCode.INVALID_RULE_REFERENCE);
		}
		return template;
	}

	@Override
	protected boolean validateTemplate(Template template) throws ValidationException, ParseException, RuleException {
		if (getParsedObject() == null) {
			return false;
		}
		if (template.getMaxSize() != -1 && computeCollectionSize() > template.getMaxSize()) {
			return false;
		}
		for (String key : getKeys()) {
			TemplateComponent component = template.getComponent(key);
			if (component == null) {
				return false;
			}
			if (component.getRule() != null) {
				ValidationResult keyResult = Validator.validate(component.getRule(), getObject(key));
				result.addCollectionRuleResult(keyResult);
				if (!keyResult.isMatched()) {
					return false;
				}
			}
		}
		return true;
	}
}
