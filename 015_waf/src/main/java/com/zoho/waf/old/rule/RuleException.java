package com.zoho.waf.old.rule;

import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;

/**
 * Thrown when a rule of the XML security policy files is invalid.
 */
public class RuleException extends GeneralException {

	private static final long serialVersionUID = 1L;

	public RuleException(ErrorCode errorCode) {
		super(errorCode);
	}
}
