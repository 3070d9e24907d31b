package com.zoho.waf.core.rule.action;

import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.util.format.DataFormat;

/**
 * Action that lets the input through: a matching rule with this action allows the input, so nothing is done.
 */
public class AllowAction extends Action {

	public AllowAction(DataFormat data) {
		super(data);
	}

	@Override
	public ACTION_TYPE getType() {
		return ACTION_TYPE.ALLOW;
	}

	@Override
	public void doAction(Object input, Rule rule, ValidationResult result) {
		// Allowed: the input goes on unchanged.
	}
}
