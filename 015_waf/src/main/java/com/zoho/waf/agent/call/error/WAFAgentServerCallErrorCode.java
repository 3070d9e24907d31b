package com.zoho.waf.agent.call.error;

import com.zoho.waf.util.error.ErrorCode;

public enum WAFAgentServerCallErrorCode implements ErrorCode {
	INVALID_SERVER_URL,
	BODY_PARAM_INIT_FAILED,
	REQUEST_WRITE_FAILED,
	SERVER_CONNECTION_FAILED,
	SERVER_RESPONSE_ERROR,
	RESPONSE_PARSE_FAILED;

	@Override
	public int getStatusCode() {
		return 500;
	}

	@Override
	public String getMessage() {
		return name();
	}
}
