package com.zoho.waf.core.event.transfer.error;

import com.zoho.waf.util.error.GeneralException;

/**
 * Thrown when an event could not be sent by a transfer API.
 */
public class EventTransferException extends GeneralException {

	private static final long serialVersionUID = 1L;

	public EventTransferException(EventTransferErrorCode errorCode, Exception cause) {
		super(errorCode, cause);
	}
}
