/*
 * Wraps a nested rule as an action: the constructor resolves the RULE child of the definition into
 * a rule instance, doAction validates input against it, and getData writes it back under the same
 * RULE key.
 */
package com.zoho.waf.core.rule.action;

import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleEngineManager;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class RuleAction extends Action {

	public static final String RULE = "RULE";
	
	protected Rule rule;
	
	
	public RuleAction(RuleEngineManager ruleEngineManager, DataFormat ro) throws RuleException {
		super(ro);
		rule = ruleEngineManager.getRuleInstance(ro.getFirstChildAsFormat(RULE));
	}
	

	@Override
	public void doAction(Object input, Rule rule, ValidationResult result) throws GeneralException {
		// Validation uses the nested rule held in this.rule, not the rule parameter that fired the
		// action, and result is left untouched here.
		Validator.validate(this.rule, input);
	}

	@Override
	public ACTION_TYPE getType() {
		return ACTION_TYPE.RULE;
	}

	
	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat ro = super.getData(formatter);
		ro.putChildViaFormat(RULE, rule.getData(formatter));
		return ro;
	}


}
