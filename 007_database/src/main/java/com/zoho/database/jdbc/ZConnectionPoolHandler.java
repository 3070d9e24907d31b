/*
 * Hooks that can veto new pools, reject existing data sources, and observe pool events.
 */
package com.zoho.database.jdbc;

public interface ZConnectionPoolHandler {

	void connectionCreated();

	void connectionReleased();

	void exceptionOnConnectionCreation();

	void poolCreated();

	void poolCleared();

	boolean canCreateNewConnection(boolean isBeforeCPCreation);

	boolean isExistingDataSourceValid(ZDataSource dataSource);

}
