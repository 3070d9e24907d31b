package com.zoho.waf.agent.tip;

import com.zoho.waf.util.error.ErrorCode;

/**
 * Threat intelligence data not usable (feed file not downloaded yet).
 */
public class TIPAgentException extends Exception {

	private static final long serialVersionUID = 1L;

	public TIPAgentException(String message) {
		super(message);
	}

	public enum TIPAgentErrorCode implements ErrorCode {
		INDICATOR_NOT_READY;

		@Override
		public int getStatusCode() {
			return 500;
		}

		@Override
		public String getMessage() {
			return name();
		}
	}
}
