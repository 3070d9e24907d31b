/*
 * Connects straight to the hosts named in the connection string. Each getConnection builds
 * settings through MongoDBUtil, creates a new MongoClient, stores it on this object and returns
 * this, so calling it again replaces the stored client.
 */
package com.zoho.database.nonjdbc.mongodb;

import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClients;
import com.zoho.database.nonjdbc.ZNoSqlConnection;
import com.zoho.database.nonjdbc.ZNoSqlConstants;
import com.zoho.database.nonjdbc.ZNoSqlTimeOut;

class MongoDirectConnection extends MongoConnection implements ZNoSqlConstants{

	/**
	 * No extra cleanup is needed, because MongoConnection.close already shuts the client.
	 */
	@Override
	void closeConnection() {
		
	}

	@Override
	public ZNoSqlConnection getConnection(String connectionString) {
		MongoClientSettings clientSettings = mongoDBUtil.getMongoClientSettings(getMongoConnectionString(connectionString));
		setMongoClient(MongoClients.create(clientSettings));
		return this;
	}

	@Override
	public ZNoSqlConnection getConnection(String connectionString, ZNoSqlTimeOut timeOut) {
		MongoClientSettings clientSettings = mongoDBUtil.getMongoClientSettings(getMongoConnectionString(connectionString), timeOut.getMaxWaitTime(), timeOut.getMaxConnectionLifeTime(), timeOut.getSocketConnectTimeout(), timeOut.getSocketReadTimeout());
		setMongoClient(MongoClients.create(clientSettings));
		return this;
	}
}
