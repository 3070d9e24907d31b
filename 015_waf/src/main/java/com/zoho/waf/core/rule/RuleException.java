package com.zoho.waf.core.rule;

import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;

/**
 * Thrown when a rule, its actions or its validator cannot be built from the configuration.
 */
public class RuleException extends GeneralException {

	private static final long serialVersionUID = 1L;

	public RuleException(ErrorCode errorCode) {
		super(errorCode);
	}

	public RuleException(ErrorCode errorCode, Throwable cause) {
		super(errorCode, cause);
	}
}
