/*
 * Closeable NoSQL connection that lists tables, runs queries and counts rows per table; listing
 * databases throws UnsupportedOperationException unless an implementation overrides it.
 */
package com.zoho.database.nonjdbc;

import java.util.List;

/**
 * Connection to a NoSQL database
 * 
 *
 */

public interface ZNoSqlConnection extends AutoCloseable {
	default List<String> getDatabaseList() {
		throw new UnsupportedOperationException("GetDatabase operation is not supported");
	}
	List<String> getTablesList(String dbName);
	ZNoSqlResultSet executeQuery(String dbName, String tableName, ZNoSqlQuery query);
	Long getRowCount(String dbName, String tableName);
	String getDocumentDBVersion(String database);
}
