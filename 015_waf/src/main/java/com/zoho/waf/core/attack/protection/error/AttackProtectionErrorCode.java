/*
 * Defines the error codes raised when attack protection fails or blocks a request. Every declared
 * constant gets status 400 and uses its own constant name as both message and localized message.
 * The blocked-attack constants also carry the AttackMeta of the attack kind they report.
 * INVALID_ATTACK_PROTECTION_TYPE and ATTACK_PROTECTION_FAILED carry none, so getAttackMeta returns
 * null for them.
 */
package com.zoho.waf.core.attack.protection.error;

import com.zoho.waf.core.attack.AttackMeta;
import com.zoho.waf.util.error.ErrorCode;

public enum AttackProtectionErrorCode implements ErrorCode {

	INVALID_ATTACK_PROTECTION_TYPE,
	ATTACK_PROTECTION_FAILED,
	PATH_TRAVERSAL_ATTACK_BLOCKED(AttackMeta.PATH_TRAVERSAL),
	SQL_INJECTION_ATTACK_BLOCKED(AttackMeta.SQL_INJECTION),
	SSRF_ATTACK_BLOCKED(AttackMeta.SERVER_SIDE_REQUEST_FORGERY),
	XSS_ATTACK_BLOCKED(AttackMeta.CROSS_SITE_SCRIPTING),
	OS_COMMAND_INJECTION_ATTACK_BLOCKED(AttackMeta.OS_COMMAND_INJECTION),
	CODE_INJECTION_ATTACK_BLOCKED(AttackMeta.CODE_INJECTION)
	;

	private final int statusCode;
	private final String message;
	private final String localizedMessage;
	/**
	 * Not final because the AttackMeta constructor first delegates to this(), and it can only
	 * assign this field after that call.
	 */
	private AttackMeta attackMeta;

	AttackProtectionErrorCode() {
		this.statusCode=400;
		this.localizedMessage=name();
		this.message=name();
	}
	
	AttackProtectionErrorCode(AttackMeta attackMeta) {
		this();
		this.attackMeta=attackMeta;
	}

	/**
	 * Lets a constant choose a status code other than the default 400 along with its attack kind.
	 */
	AttackProtectionErrorCode(int statusCode,AttackMeta attackMeta) {
		this.statusCode=statusCode;
		this.localizedMessage=name();
		this.message=name();
		this.attackMeta=attackMeta;
	}

	public AttackMeta getAttackMeta() {
		return this.attackMeta;
	}
	
	@Override
	public int getStatusCode() {
		return this.statusCode;
	}
	
	@Override
	public String getMessage() {
		return this.message;
	}

	@Override
	public String getLocalizedMessage() {
		return this.localizedMessage;
	}
}
