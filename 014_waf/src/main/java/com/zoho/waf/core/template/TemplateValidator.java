package com.zoho.waf.core.template;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;

/**
 * Validates a collection input (array, JSON object, properties) against the template the rule refers to: the input
 * matches when it matches its template, checked by key or by index.
 */
public abstract class TemplateValidator<T extends Template> extends Validator {

	protected Object input;
	protected final ValueRule valueRule;

	public TemplateValidator(ValueRule rule, Object input) {
		super(rule);
		this.valueRule = rule;
		this.input = input;
	}

	protected abstract void parse() throws ParseException;

	public abstract Object getParsedObject() throws ParseException;

	protected abstract Object getObject(Object key);

	protected abstract int computeCollectionSize() throws ParseException;

	protected abstract T getTemplate() throws RuleException;

	protected abstract boolean validateTemplate(T template) throws ValidationException, ParseException, RuleException;

	@Override
	public void validate() throws ValidationException, ParseException, RuleException {
		result = new ValidationResult(rule, false);
		if (validateTemplate(getTemplate())) {
			result.setValidatedObject(getParsedObject());
			result.setMatched(true);
		}
		super.validate();
	}
}
