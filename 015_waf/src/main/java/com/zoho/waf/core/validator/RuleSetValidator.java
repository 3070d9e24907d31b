package com.zoho.waf.core.validator;

import com.zoho.waf.core.condition.LogicalExpression;
import com.zoho.waf.core.condition.LogicalOperator;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.RuleSet;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Validates one input against the rules of a rule set: by the set's logical expression when it has one, else by
 * its logical operator (AND by default) over the rules in order. The result of each rule checked is added to the
 * collection rule results.
 */
public class RuleSetValidator extends Validator {

	protected RuleSet ruleSet;

	protected Object input;

	public RuleSetValidator(RuleSet ruleSet, Object input) {
		super(ruleSet);
		this.ruleSet = ruleSet;
		this.input = input;
	}

	/**
	 * Parses the input for the rules of the set. The input is validated as it is by default.
	 */
	protected void parse() throws ParseException {
	}

	public Object getParsedObject() throws ParseException {
		return input;
	}

	@Override
	public void validate() throws ValidationException, ParseException, RuleException {
		this.result = new ValidationResult(ruleSet, false);
		if (iterateRules()) {
			result.setValidatedObject(getParsedObject());
			result.setMatched(true);
		}
		super.validate();
	}

	/**
	 * @return true if the input satisfies the rules of the set.
	 */
	protected boolean iterateRules() throws ValidationException, ParseException, RuleException {
		LogicalExpression expression = ruleSet.getLogicalExpression();
		if (expression != null) {
			return checkExpression(expression);
		}
		List<Rule> rules = ruleSet.getRules();
		boolean isOr = LogicalOperator.OR.equals(ruleSet.getLogicalOperator());
		if (rules == null || rules.isEmpty()) {
			return !isOr;
		}
		for (Rule rule : rules) {
			boolean isMatched = checkRule(rule);
			if (isOr == isMatched) {
				return isMatched;
			}
		}
		return !isOr;
	}

	private boolean checkExpression(LogicalExpression expression) throws ValidationException, ParseException, RuleException {
		LogicalOperator logicalOperator = expression.getLogicalOperator();
		if (logicalOperator == null) {
			return checkRule((Rule) expression.getCondition());
		}
		boolean leftMatched = checkExpression(expression.getLeftExpr());
		if (LogicalOperator.AND.equals(logicalOperator) && !leftMatched) {
			return false;
		}
		if (LogicalOperator.OR.equals(logicalOperator) && leftMatched) {
			return true;
		}
		return checkExpression(expression.getRightExpr());
	}

	protected boolean checkRule(Rule rule) throws ValidationException, ParseException, RuleException {
		return validateRule(rule);
	}

	/**
	 * Validates the parsed input against one rule of the set and adds its result.
	 */
	protected boolean validateRule(Rule rule) throws ValidationException, ParseException, RuleException {
		ValidationResult ruleResult = Validator.validate(rule, getParsedObject());
		getResult().addCollectionRuleResult(ruleResult);
		return ruleResult.isMatched();
	}

	/**
	 * Validates only the given component of the input against each rule of the set.
	 *
	 * @return the rules whose component matched, each with a result holding the component's result.
	 */
	public Map<Rule, ValidationResult> validateComponent(Component component) throws ValidationException, ParseException, RuleException {
		Map<Rule, ValidationResult> componentResults = new LinkedHashMap<>();
		if (ruleSet.getRules() != null) {
			for (Rule rule : ruleSet.getRules()) {
				Validator validator = rule.getRuleEngineManager().getValidatorInstance(rule, getParsedObject());
				if (validator instanceof ValueValidator) {
					ValidationResult componentResult = ((ValueValidator) validator).validateComponent(component);
					if (componentResult != null && componentResult.isMatched()) {
						ValidationResult ruleResult = new ValidationResult(rule, true);
						ruleResult.addComponentResult(component, componentResult);
						componentResults.put(rule, ruleResult);
					}
				}
			}
		}
		return componentResults;
	}
}
