package com.zoho.waf.core.validator;

import com.zoho.waf.core.condition.LogicalExpression;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.KeyValuePairRule;
import com.zoho.waf.core.rule.KeyValuePairRuleSet;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.RuleSet;
import com.zoho.waf.core.type.KeyValuePair;
import com.zoho.waf.core.type.def.KeyValuePairDefinition;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.core.validator.error.ValidatorErrorCode;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Rule Set Validator class for Key value pair type
 */
public class KeyValuePairRuleSetValidator extends RuleSetValidator {
	
	private static final Logger LOGGER = Logger.getLogger(KeyValuePairRuleSetValidator.class.getName());
	private KeyValuePairRuleSet keyValuePairRuleSet;
	private KeyValuePairDefinition keyValuePairDef;
	
	public KeyValuePairRuleSetValidator(RuleSet ruleSet, Object input) {
		super(ruleSet, input);
		this.keyValuePairRuleSet = (KeyValuePairRuleSet)ruleSet;
	}
	
	/**
	 * Parse key value pair definition
	 * @throws ParseException
	 */
	@Override
	protected void parse() throws ParseException {
		// A Map.Entry becomes a KeyValuePair. Input of any other type leaves the value null.
		if(this.input instanceof KeyValuePairDefinition) {
			this.keyValuePairDef = (KeyValuePairDefinition)this.input;
		} else if(this.input instanceof Map.Entry) {
			@SuppressWarnings("unchecked")
			Map.Entry<Object, Object> entry = (Map.Entry<Object, Object>) this.input;
			this.keyValuePairDef = new KeyValuePair(entry.getKey(), entry.getValue());
		}		
	}
	
	/**
	 * Get Parsed key value pair definition
	 */
	@Override
	public KeyValuePairDefinition getParsedObject() throws ParseException {
		if (this.keyValuePairDef == null) {
			parse();
		}
		return this.keyValuePairDef;
	}
	
	/**
	 * Validate rules within the rule set && compare its key and value 
	 * @return true if a rule is configured for the key and its value rule (if any) matches, or if a dynamic rule matches
	 * the pair; otherwise false. When rule learning is enabled, an unmatched pair is passed to the KeyValuePairRuleSet for learning.
	 */
	@Override
	protected boolean iterateRules() throws ValidationException, ParseException, RuleException {
		// If the RuleSet contains LogicalExpression then use its validator for checking the RuleSet 
		LogicalExpression expression = this.keyValuePairRuleSet.getLogicalExpression(); 
		if(expression != null) {
			return super.iterateRules(); 
		} else {
			// Without a LogicalExpression, look up the rule for the key, then fall back to the dynamic rules
			Object key = getParsedObject().getKey();
			Object valObject = getParsedObject().getValue();
			// A rule found by key is preferred over the dynamic rules.
			KeyValuePairRule keyValuePairDefiniteRule = this.keyValuePairRuleSet.getRule(key);
			if(keyValuePairDefiniteRule != null) {			
				// The key result is always matched, because the lookup by key already succeeded.
				ValidationResult keyResult = new ValidationResult(keyValuePairDefiniteRule.getKeyRule(),true);
				ValidationResult keyValuePairResult;
				if(keyValuePairDefiniteRule.getValueRule() != null) {
					ValidationResult valueResult = Validator.validate(keyValuePairDefiniteRule.getValueRule(), valObject);
					// Both the key and the value must match, and both component results are
					// recorded.
					keyValuePairResult = new ValidationResult(keyValuePairDefiniteRule, keyResult.isMatched() && valueResult.isMatched());
					keyValuePairResult.addComponentResult(KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT.KEY, keyResult);
					keyValuePairResult.addComponentResult(KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT.VALUE, valueResult);
				} else {
					// With no value rule, the key match alone decides.
					keyValuePairResult = new ValidationResult(keyValuePairDefiniteRule, keyResult.isMatched());
					keyValuePairResult.addComponentResult(KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT.KEY, keyResult);
				}
				getResult().addCollectionRuleResult(keyValuePairResult);
				return keyValuePairResult.isMatched();
			} else {
				// Dynamic rules are tried in order. Only the first matching result is recorded,
				// and results that did not match are not kept.
				for(KeyValuePairRule keyValuePairDynamicrule : this.keyValuePairRuleSet.getDynamicRules()) {
					ValidationResult keyValuePairResult = Validator.validate(keyValuePairDynamicrule, getParsedObject());
					if(keyValuePairResult.isMatched()) {
						getResult().addCollectionRuleResult(keyValuePairResult);
						return keyValuePairResult.isMatched();
					}
				}
				// With learning enabled, an unmatched pair is sent to the rule set, but this call
				// still returns false.
				if(this.keyValuePairRuleSet.isLearningModeEnabled()) {
					try {
						this.keyValuePairRuleSet.update(getParsedObject());
					} catch (RuleException e) {
						LOGGER.log(Level.SEVERE, "Rule learning failed at KeyValuePair policy \"{0}\" rule iteration. Exception: {1}", new Object[]{this.keyValuePairRuleSet.getName(), e.getMessage()});
						// A learning failure is logged with the rule set name and rethrown as a
						// ValidationException.
						throw new ValidationException(ValidatorErrorCode.RULE_LEARNING_FAILED,e);
					}
				}
			} 
		}	
		return false;
	}
}
