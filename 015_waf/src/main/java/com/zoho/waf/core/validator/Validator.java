package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.action.Action;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.core.validator.error.ValidatorErrorCode;
import com.zoho.waf.util.error.GeneralException;

import java.util.List;

/**
 * Base of all validators: validates an input against a rule, keeps the {@link ValidationResult} and runs the rule's
 * actions for the outcome (true actions when matched, false actions otherwise).
 */
public abstract class Validator {

	protected Rule rule;

	protected ValidationResult result;

	public Validator(Rule rule) {
		this.rule = rule;
	}

	public Rule getRule() {
		return rule;
	}

	public ValidationResult getResult() {
		return result;
	}

	/**
	 * Subclasses compute {@link #result} and then call this to run the actions of the rule.
	 */
	public void validate() throws ValidationException, ParseException, RuleException {
		validateAction();
	}

	public void validateAction() throws ValidationException {
		if (rule.getActions() != null && result != null) {
			List<Action> actions = result.isMatched() ? rule.getTrueActions() : rule.getFalseActions();
			for (Action action : actions) {
				try {
					action.doAction(result.getValidatedObject(), rule, result);
				} catch (GeneralException e) {
					throw new ValidationException(ValidatorErrorCode.ERROR_VALIDATION_ACTION).setCause(e);
				}
			}
		}
	}

	/**
	 * Validates the input with the validator the rule's engine manager gives for the rule.
	 *
	 * @return result of the validation.
	 */
	public static ValidationResult validate(Rule rule, Object input) throws ValidationException, ParseException, RuleException {
		Validator validator = rule.getRuleEngineManager().getValidatorInstance(rule, input);
		validator.validate();
		return validator.getResult();
	}
}
