package com.zoho.database.nonjdbc;

/**
 * Query to run on a NoSQL connection
 * 
 *
 */

public interface ZNoSqlQuery {
	// Marker interface
}
