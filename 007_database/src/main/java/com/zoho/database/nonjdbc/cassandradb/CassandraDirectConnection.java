/*
 * A concrete CassandraConnection whose getConnection opens a new driver session, stores it on this
 * object and returns this object as the connection.
 */
package com.zoho.database.nonjdbc.cassandradb;

import com.zoho.database.nonjdbc.ZNoSqlConnection;

public class CassandraDirectConnection extends CassandraConnection {

    protected CassandraDirectConnection(String host, int port, String username, String password, String datacenter, String keyspace) {
        super(host, port, username, password, datacenter, keyspace);
    }

    @Override
    protected ZNoSqlConnection getConnection() {
        this.cqlSession = cassandraDBUtil.getConnection(this);
        return this;
    }
}
