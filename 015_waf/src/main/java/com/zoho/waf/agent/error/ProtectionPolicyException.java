package com.zoho.waf.agent.error;

import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.util.error.ErrorCode;

/**
 * A request rejected by a protection policy (remote IP reputation, allowed IPs, ...): a validation failure.
 */
public class ProtectionPolicyException extends ValidationException {

	private static final long serialVersionUID = 1L;

	public ProtectionPolicyException(ProtectonPolicyErrorCode errorCode) {
		super(errorCode);
	}

	public ProtectionPolicyException(ProtectonPolicyErrorCode errorCode, Exception cause) {
		super(errorCode, cause);
	}

	public enum ProtectonPolicyErrorCode implements ErrorCode {
		ANONYMOUS_ACCESS,
		BLACKLISTED_IP,
		BOT_ACCESS,
		MALICIOUS_ACCESS,
		NOT_AN_ALLOWED_IP,
		PROXY_ACCESS,
		TOR_ACCESS,
		PROTECTION_POLICY_VALIDATION_FAILED;

		@Override
		public int getStatusCode() {
			return 403;
		}

		@Override
		public String getMessage() {
			return name();
		}
	}
}
