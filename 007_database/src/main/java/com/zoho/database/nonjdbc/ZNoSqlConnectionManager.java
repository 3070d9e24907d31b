/*
 * Static entry points that pass straight through to the given adapter's getConnection and
 * validateConnection, propagating its exceptions.
 */
package com.zoho.database.nonjdbc;

public class ZNoSqlConnectionManager 
{
	public static ZNoSqlConnection getConnection(ZNoSqlConnectionAdapter connectionAdapter) throws Exception 
	{
		return connectionAdapter.getConnection();
	}

	public static void validateConnection(ZNoSqlConnectionAdapter connectionAdapter) throws Exception 
	{
		connectionAdapter.validateConnection();
	}
}
