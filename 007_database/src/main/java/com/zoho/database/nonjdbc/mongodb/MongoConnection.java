/*
 * Base connection built around one MongoClient. A subclass creates the client and stores it with
 * setMongoClient. After that, listing databases and collections, counting rows and running queries
 * all look up names through that client. Queries go to MongoDBUtil, which chooses between find and
 * aggregate. close shuts the client and then runs the subclass hook closeConnection. getConnection
 * must be called first: until then getMongoClient returns null, and every lookup throws
 * NullPointerException.
 */
package com.zoho.database.nonjdbc.mongodb;

import com.mongodb.ConnectionString;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.zoho.database.nonjdbc.ZNoSqlConnection;
import com.zoho.database.nonjdbc.ZNoSqlConstants;
import com.zoho.database.nonjdbc.ZNoSqlQuery;
import com.zoho.database.nonjdbc.ZNoSqlResultSet;
import com.zoho.database.nonjdbc.ZNoSqlTimeOut;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

public abstract class MongoConnection implements ZNoSqlConnection, ZNoSqlConstants {

	MongoDBUtil mongoDBUtil = MongoDBUtil.getInstance();

	private MongoClient mongoClient;

	/**
	 * Returns a new direct connection that has no client yet, so the caller must still call
	 * getConnection.
	 */
	public static MongoConnection getInstance() {
		return new MongoDirectConnection();
	}

	ConnectionString getMongoConnectionString(String connectionString) {
		return new ConnectionString(connectionString);
	}

	/**
	 * Runs buildInfo against the named database and reads the version field of the reply; if the
	 * reply has no version, toString on null throws NullPointerException.
	 */
	@Override
    public String getDocumentDBVersion(String databaseName){
        // Server version as reported by the buildInfo command
       return getMongoDatabase(databaseName).runCommand(new Document("buildInfo", 1)).get("version").toString();

    }

	@Override
	public void close() {
		if(getMongoClient() != null) {
			getMongoClient().close();
		}
		// This runs even when no client was set, so a subclass's own cleanup still happens.
		this.closeConnection();
	}

	abstract void closeConnection();

	private MongoCollection<Document> getMongoCollection(String database, String collection) {
		MongoDatabase mongoDatabase = getMongoDatabase(database);
		return mongoDatabase.getCollection(collection);
	}

	@Override
	public List<String> getDatabaseList() {
		List<String> collectionNames = new ArrayList<String>();
		getMongoClient().listDatabaseNames().forEach(collectionNames::add);
		return collectionNames;
	}

	@Override
	public List<String> getTablesList(String database) {
		List<String> collectionNames = new ArrayList<String>();
		getMongoDatabase(database).listCollectionNames().forEach(collectionNames::add);
		return collectionNames;
	}

	@Override
	public ZNoSqlResultSet<Document> executeQuery(String database, String collection, ZNoSqlQuery query) {
		return mongoDBUtil.executeQuery(getMongoCollection(database, collection), query);
	}

	@Override
	public Long getRowCount(String database, String collection) {
		return getMongoCollection(database, collection).countDocuments();
	}

	/**
	 * Only parses the string; a malformed connection string makes the ConnectionString constructor
	 * throw.
	 */
	public void validateConnectionString(String connectionString) {
		getMongoConnectionString(connectionString);
	}

	private MongoDatabase getMongoDatabase(String database) {
		return getMongoClient().getDatabase(database);
	}

	MongoClient getMongoClient() {
		return mongoClient;
	}

	void setMongoClient(MongoClient mongoClient) {
		this.mongoClient = mongoClient;
	}

	public abstract ZNoSqlConnection getConnection(String connectionString) throws Exception;

	public abstract ZNoSqlConnection getConnection(String connectionString, ZNoSqlTimeOut timeOut) throws Exception;

}
