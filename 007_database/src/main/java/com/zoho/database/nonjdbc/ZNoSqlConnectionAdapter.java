package com.zoho.database.nonjdbc;

/**
 * This interface should be implemented by class that creates the connection
 * 
 *
 */
public interface ZNoSqlConnectionAdapter<T> 
{
	/**
	 * Throws by default; implementations supply their own connection string type T.
	 */
	public default T getConnectionString () 
	{
		throw new UnsupportedOperationException("Get connection string operation is not supported");
	}
	ZNoSqlConnection getConnection() throws Exception;
	void validateConnection() throws Exception;
}
