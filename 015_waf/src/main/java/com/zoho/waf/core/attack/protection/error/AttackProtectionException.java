package com.zoho.waf.core.attack.protection.error;

import com.zoho.waf.util.error.GeneralException;

/**
 * Thrown when an attack is blocked, or when the attack protection itself fails.
 */
public class AttackProtectionException extends GeneralException {

	private static final long serialVersionUID = 1L;

	public AttackProtectionException(AttackProtectionErrorCode errorCode) {
		super(errorCode);
	}

	public AttackProtectionException(AttackProtectionErrorCode errorCode, Exception cause) {
		super(errorCode, cause);
	}
}
