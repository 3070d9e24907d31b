/*
 * Holds the settings for reaching a database over JDBC: host, port, driver class name, JDBC URL
 * and login timeout, exposed through getters.
 */
package com.zoho.database.connectivity;

public class DBConnectionDetails
{
	private final String dbHost;
	private final int dbPort;
	private final String className;
	private final String jdbcURL;
	/**
	 * Only the four-argument constructor keeps this default of 60; the five-argument one stores
	 * any value passed.
	 */
	private int loginTimeout = 60;
	
	public DBConnectionDetails(String dbHost, int dbPort, String className, String jdbcURL, int loginTimeout) {
		this.dbHost = dbHost;
		this.dbPort = dbPort;
		this.className = className;
		this.jdbcURL = jdbcURL;
		this.loginTimeout = loginTimeout;
	}
	
	public DBConnectionDetails(String dbHost, int dbPort, String className, String jdbcURL) {
		this.dbHost = dbHost;
		this.dbPort = dbPort;
		this.className = className;
		this.jdbcURL = jdbcURL;
	}

	public String getDbHost() {
		return dbHost;
	}

	public int getDbPort() {
		return dbPort;
	}

	public String getClassName() {
		return className;
	}

	public String getJdbcURL() {
		return jdbcURL;
	}

	public int getLoginTimeout() {
		return loginTimeout;
	}
}
