/*
 * Shared string constants: a date-time pattern, connection-type names, and a host prefix used for
 * matching.
 */
package com.zoho.database.nonjdbc;

public interface ZNoSqlConstants {
	
	String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";
	
	String SOCKSCONNECTION = "SOCKSCONNECTION";
	String DIRECTCONNECTION = "DIRECTCONNECTION";
	String TARGET_HOST_MATCH = "_mongodb._tcp.";
	String HTTPPROXYCONNECTION = "HTTPPROXYCONNECTION";
}
