package com.zoho.waf.agent.call.error;

import com.zoho.waf.util.error.GeneralException;

/**
 * Failure of a call from the agent to the WAF server.
 */
public class WAFAgentServerCallException extends GeneralException {

	private static final long serialVersionUID = 1L;

	public WAFAgentServerCallException(WAFAgentServerCallErrorCode errorCode) {
		super(errorCode);
	}

	public WAFAgentServerCallException(WAFAgentServerCallErrorCode errorCode, Exception cause) {
		super(errorCode, cause);
	}

	@Override
	public WAFAgentServerCallErrorCode getErrorCode() {
		return (WAFAgentServerCallErrorCode) super.getErrorCode();
	}
}
