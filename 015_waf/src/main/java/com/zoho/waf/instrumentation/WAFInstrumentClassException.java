package com.zoho.waf.instrumentation;

/**
 * Failure inside an instrumented call (the call is refused or the instrumentation could not read it).
 */
public class WAFInstrumentClassException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public WAFInstrumentClassException(Exception cause) {
		super(cause);
	}
}
