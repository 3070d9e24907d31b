package com.zoho.waf.core.validator;

import com.zoho.waf.core.condition.LogicalExpression;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.IndexValuePairRule;
import com.zoho.waf.core.rule.IndexValuePairRuleSet;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.RuleSet;
import com.zoho.waf.core.type.IndexValuePair;
import com.zoho.waf.core.type.def.IndexValuePairDefinition;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.Map;

/**
 * Rule Set Validator class for IndexValuePair type
 */
public class IndexValuePairRuleSetValidator extends RuleSetValidator {

   private IndexValuePairRuleSet indexValuePairRuleSet;
   private IndexValuePairDefinition indexValuePairDef;
	
	public IndexValuePairRuleSetValidator(RuleSet ruleSet, Object input) {
		super(ruleSet, input);
		this.indexValuePairRuleSet = (IndexValuePairRuleSet)ruleSet;
	}
	
	/**
	 * parse indexValuePairDefinition
	 * @throws ParseException
	 */
	@Override
	protected void parse() throws ParseException {
		// The key of a Map.Entry must be an Integer, or the cast fails. Input of any other type
		// leaves the value null.
		if(this.input instanceof IndexValuePairDefinition) {
			this.indexValuePairDef = (IndexValuePairDefinition)this.input;
		} else if(this.input instanceof Map.Entry) {
			@SuppressWarnings("unchecked")
			Map.Entry<Object, Object> entry = (Map.Entry<Object, Object>) this.input;
			this.indexValuePairDef = new IndexValuePair((Integer)entry.getKey(), entry.getValue());
		}		
	}
	
	/**
	 * Get Parsed indexValuePairDefinition
	 */
	@Override
	public IndexValuePairDefinition getParsedObject() throws ParseException {
		if (this.indexValuePairDef == null) {
			parse();
		}
		return this.indexValuePairDef;
	}
	
	/**
	 * Iterate configured rules and if the rule is matched then validate the value of rule
	 * @return true if the configured rules are validated successfully else return false
	 */
	@Override
	protected boolean iterateRules() throws ValidationException, ParseException, RuleException {
		// If the RuleSet contains LogicalExpression then use its validator for checking the RuleSet 
		LogicalExpression expression = this.indexValuePairRuleSet.getLogicalExpression(); 
		// A LogicalExpression hands the whole check to the generic iteration.
		if(expression != null) {
			return super.iterateRules(); 
		} else {
			// Without a LogicalExpression, check the rule configured for the input's index
			Integer index = getParsedObject().getIndex();
			IndexValuePairRule indexValueRule = this.indexValuePairRuleSet.getRule(index);
			// An index with no configured rule fails.
			if(indexValueRule == null) {
				return false;
			}
			if(!checkRule(indexValueRule)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Validate the value of the matched index rule object if the value rule is not null
	 * @return true if value is validated successfully
	 * @throws ValidationException
	 * @throws ParseException
	 * @throws RuleException
	 */
	@Override
	protected boolean validateRule(Rule rule) throws ValidationException, ParseException, RuleException {
		IndexValuePairRule indexValueRule = (IndexValuePairRule)rule;
		//now validate the value rule
		if(indexValueRule.getValueRule() != null) {
			// This reads the stored pair directly, so the pair must already be parsed. The
			// recorded result is always marked matched, while the return value carries the value
			// rule's outcome.
			ValidationResult result = Validator.validate(indexValueRule.getValueRule(),this.indexValuePairDef.getValue());
			ValidationResult arrayResult = new ValidationResult(indexValueRule, true);
			getResult().addCollectionRuleResult(arrayResult);
			return result.isMatched();
		}
		// With no value rule, finding a rule for the index is enough.
		return true;
	}
}
