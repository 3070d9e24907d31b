package com.zoho.waf.agent.resource.protection.sqli;

import java.sql.SQLException;

/**
 * Error a database gave for a query: vendor error code and message.
 */
public class SQLError {

	private final String errorCode;
	private final String errorMessage;

	public SQLError(SQLException exception) {
		this.errorCode = String.valueOf(exception.getErrorCode());
		this.errorMessage = exception.getMessage();
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
