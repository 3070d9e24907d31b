package com.zoho.waf.api.error;

import com.zoho.waf.core.attack.AttackMeta;
import com.zoho.waf.util.error.ErrorCode;

public enum APIValidationErrorCode implements ErrorCode {

	API_NOT_FOUND(404),
	API_LOOKUP_FAILED,
	API_DISCOVERY_FAILED,
	AGENT_NOT_INITIALIZED(500),
	POLICY_VALIDATION_FAILED,
	CUSTOM_PROTECTION_VALIDATION_FAILED,
	DOMAIN_VALIDATION_FAILED,
	INVALID_DOMAIN,
	INVALID_REMOTE_IP,
	REMOTE_IP_VALIDATION_FAILED,
	INTERNAL_IP_NOT_ALLOWED(403),
	EXTERNAL_IP_NOT_ALLOWED(403),
	TOR_ACCESS_NOT_ALLOWED(403),
	MALICIOUS_IP_NOT_ALLOWED(403),
	ANONYMOUS_ACCESS_NOT_ALLOWED(403),
	NON_GEO_FENCE_ACCESS_NOT_ALLOWED(403),
	UNAUTHORIZED_PROXY_REQUEST(403),
	AUTHENTICATION_FAILED(401, AttackMeta.AUTHENTICATION_ABUSE),
	SYSTEM_AUTH_TOKEN_NOT_FOUND(401, AttackMeta.AUTHENTICATION_ABUSE),
	INVALID_SYSTEM_AUTH_TOKEN(401, AttackMeta.AUTHENTICATION_ABUSE),
	SYSTEM_AUTH_TOKEN_EXPIRED(401, AttackMeta.AUTHENTICATION_ABUSE),
	SYSTEM_AUTH_PUBLIC_KEY_NOT_FOUND(401),
	SYSTEM_AUTH_VALIDATION_FAILED(401, AttackMeta.AUTHENTICATION_ABUSE),
	AUTHORIZATION_FAILED(403, AttackMeta.PRIVILEGE_ABUSE),
	CSRF_PROTECTION_VALIDATION_FAILED(400, AttackMeta.CROSS_SITE_REQUEST_FORGERY),
	CSRF_TOKEN_NOT_FOUND(400, AttackMeta.CROSS_SITE_REQUEST_FORGERY),
	INVALID_CSRF_TOKEN(400, AttackMeta.CROSS_SITE_REQUEST_FORGERY),
	CAPTCHA_PROTECTION_VALIDATION_FAILED(400, AttackMeta.BRUTE_FORCE_ATTACK),
	CAPTCHA_DIGEST_NOT_FOUND,
	INVALID_CAPTCHA_DIGEST,
	HIP_REQUIRED(429, AttackMeta.BRUTE_FORCE_ATTACK),
	REQUEST_EXCEEDED_THROTTLE_LIMIT(429, AttackMeta.DOS),
	INVALID_ORIGIN_PARAM,
	INVALID_HTTP_API_PARAMETER(400, AttackMeta.WEB_PARAMETER_TAMPERING),
	HTTP_API_EXTRA_PARAMETER(400, AttackMeta.WEB_PARAMETER_TAMPERING),
	MISSING_MANDATORY_PARAMETER,
	PARAMETER_MIN_OCCURRENCE_FAILED(400, AttackMeta.WEB_PARAMETER_TAMPERING),
	PARAMETER_MAX_OCCURRENCE_FAILED(400, AttackMeta.WEB_PARAMETER_TAMPERING),
	ATTACK_DETECTION_FAILED;

	private final int statusCode;
	private final String message;
	private final String localizedMessage;
	private final AttackMeta attackMeta;

	APIValidationErrorCode() {
		this(400, null);
	}

	APIValidationErrorCode(int statusCode) {
		this(statusCode, null);
	}

	APIValidationErrorCode(int statusCode, AttackMeta attackMeta) {
		this.statusCode = statusCode;
		this.message = name();
		this.localizedMessage = name();
		this.attackMeta = attackMeta;
	}

	/**
	 * The attack this rejection stands for, or null when it is not an attack (lookup, configuration or parse failures).
	 */
	public AttackMeta getAttackMeta() {
		return attackMeta;
	}

	@Override
	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String getLocalizedMessage() {
		return localizedMessage;
	}
}
