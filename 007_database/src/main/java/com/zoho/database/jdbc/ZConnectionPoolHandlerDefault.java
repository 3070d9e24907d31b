/*
 * Handler used when none is configured: it allows every creation, accepts every existing data
 * source, and ignores all events.
 */
package com.zoho.database.jdbc;

public class ZConnectionPoolHandlerDefault implements ZConnectionPoolHandler{

	/**
	 * The single-Object constructor is required by the reflective lookup in getHandler; its
	 * argument is ignored.
	 */
	public ZConnectionPoolHandlerDefault(Object args){
	}
	
	@Override
	public void connectionCreated() {
	}

	@Override
	public void connectionReleased() {
	}

	@Override
	public void exceptionOnConnectionCreation() {
	}

	@Override
	public void poolCreated() {
	}

	@Override
	public void poolCleared() {
	}

	@Override
	public boolean canCreateNewConnection( boolean isBeforeCPCreation) {
		return true;
	}

	@Override
	public boolean isExistingDataSourceValid(ZDataSource ds) {
		return true;
	}

}
