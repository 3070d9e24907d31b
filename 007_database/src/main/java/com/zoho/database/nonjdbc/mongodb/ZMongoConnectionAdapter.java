/*
 * Picks and opens a Mongo connection from a connection string, an optional timeout set and a
 * connection type name. getConnection rejects "HTTPPROXYCONNECTION", opens a direct connection for
 * "DIRECTCONNECTION" and a SOCKS-routed connection for any other type. It uses the timed settings
 * only when timeOut is not null. Each call builds a new connection object and a new client.
 */
package com.zoho.database.nonjdbc.mongodb;

import com.mongodb.ConnectionString;
import com.zoho.database.nonjdbc.ZNoSqlConnection;
import com.zoho.database.nonjdbc.ZNoSqlConnectionAdapter;
import com.zoho.database.nonjdbc.ZNoSqlConstants;
import com.zoho.database.nonjdbc.ZNoSqlTimeOut;

public final class ZMongoConnectionAdapter implements ZNoSqlConnectionAdapter<ConnectionString>, ZNoSqlConstants {

	private final String connectionString;
	private final ZNoSqlTimeOut timeOut;
    private final String connectionType;
	/**
	 * Used only to validate the string; no client is ever set on it.
	 */
	private final MongoConnection mongoConnection = MongoConnection.getInstance();

	public ZMongoConnectionAdapter(String connectionString) {
		// Defaults to no timeouts and a direct connection.
		this(connectionString, null, "DIRECTCONNECTION");
	}

	public ZMongoConnectionAdapter(String connectionString, ZNoSqlTimeOut timeOut, String connectionType) {
		this.connectionString = connectionString;
		this.timeOut = timeOut;
        this.connectionType = connectionType;
	}

	@Override
	public ConnectionString getConnectionString() {
		return new ConnectionString(connectionString);
	}

	@Override
	public ZNoSqlConnection getConnection() throws Exception {
        // A null connectionType throws NullPointerException here.
        if(connectionType.equals("HTTPPROXYCONNECTION")){
			throw new UnsupportedOperationException("Http proxy connection is not supported for this database");
        }
        return connectionType.equals("DIRECTCONNECTION") ? 
        timeOut == null ? new MongoDirectConnection().getConnection(connectionString) : new MongoDirectConnection().getConnection(connectionString, timeOut) :
        timeOut == null ? new MongoSocksConnection().getConnection(connectionString) : new MongoSocksConnection().getConnection(connectionString, timeOut) ;
	}

	@Override
	public void validateConnection() throws Exception {
		mongoConnection.validateConnectionString(connectionString);
	}
}
