/*
 * Unchecked exception carrying a ZDBConnectorErrorCode, an optional array of values and an
 * optional cause; the single-argument constructor leaves both the values and the cause null.
 */
package com.zoho.database.error;

public class ZDBConnectorException extends RuntimeException
{
	private final ZDBConnectorErrorCode zdbConnectorErrorCode;
	private final Object[] valsToReplace;
	
	public ZDBConnectorException(ZDBConnectorErrorCode errCode) {
		this(errCode, null, null);
	}
	
	public ZDBConnectorException(ZDBConnectorErrorCode errCode, Object[] valsToReplace, Throwable t, Object... arg) {
		super(t);
		this.zdbConnectorErrorCode = errCode;
		this.valsToReplace = valsToReplace;
	}
	
	@Override
	public String toString() {
		return null;
	}

	public ZDBConnectorErrorCode getZdbConnectorErrorCode() {
		return zdbConnectorErrorCode;
	}

	/**
	 * Returns the stored array itself, so changes a caller makes to it reach this exception.
	 */
	public Object[] getValsToReplace() {
		return valsToReplace;
	}
	
}
