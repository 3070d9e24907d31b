package com.zoho.waf.core.rule.action.error;

import com.zoho.waf.core.rule.RuleException;

/**
 * Thrown when an action of a rule cannot be built from its configuration.
 */
public class ActionException extends RuleException {

	private static final long serialVersionUID = 1L;

	public ActionException(ActionErrorCode errorCode) {
		super(errorCode);
	}
}
