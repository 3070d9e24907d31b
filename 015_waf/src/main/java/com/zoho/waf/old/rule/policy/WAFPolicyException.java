package com.zoho.waf.old.rule.policy;

import com.zoho.waf.util.error.GeneralException;

/**
 * Thrown when the XML security policy files are invalid.
 */
public class WAFPolicyException extends GeneralException {

	private static final long serialVersionUID = 1L;

	public WAFPolicyException(WAFPolicyErrorCode errorCode) {
		super(errorCode);
	}
}
