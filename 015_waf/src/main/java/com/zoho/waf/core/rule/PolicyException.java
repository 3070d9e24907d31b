package com.zoho.waf.core.rule;

import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;

/**
 * Thrown when a protection policy cannot be built from its configuration.
 */
public class PolicyException extends GeneralException {

	private static final long serialVersionUID = 1L;

	public PolicyException(ErrorCode errorCode) {
		super(errorCode);
	}
}
