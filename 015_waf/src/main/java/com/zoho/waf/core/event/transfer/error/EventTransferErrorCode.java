package com.zoho.waf.core.event.transfer.error;

import com.zoho.waf.util.error.ErrorCode;

public enum EventTransferErrorCode implements ErrorCode {

	EVENT_TRANSFER_FAILED(500, "Event transfer failed");

	private int statusCode;
	private String message;

	private EventTransferErrorCode(int statusCode, String message) {
		this.statusCode = statusCode;
		this.message = message;
	}

	@Override
	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
