/*
 * Holds the connection settings and the driver session for a Cassandra cluster, and sends table
 * listing, query execution, row counting and table metadata through a CassandraDBUtil. The session
 * field stays null until a subclass's getConnection assigns it. That call must therefore come
 * before any method that reads the session.
 */
package com.zoho.database.nonjdbc.cassandradb;

import com.datastax.oss.driver.api.core.CqlSession;
import com.zoho.database.nonjdbc.ZNoSqlConnection;
import com.zoho.database.nonjdbc.ZNoSqlQuery;
import com.zoho.database.nonjdbc.ZNoSqlResultSet;

import java.util.List;

import org.json.JSONObject;

public abstract class CassandraConnection implements ZNoSqlConnection {

    CassandraDBUtil cassandraDBUtil = null;
    /**
     * Assigned by the subclass's getConnection and read directly by CassandraDBUtil, which shares
     * this package.
     */
    CqlSession cqlSession;
    String host;
    int port;
    String username;
    String password;
    String datacenter;
    String keyspace;

    protected CassandraConnection(String host, int port, String username, String password, String datacenter, String keyspace) {
        cassandraDBUtil = new CassandraDBUtil();
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.datacenter = datacenter;
        this.keyspace = keyspace;
    }

    /**
     * Returns a new CassandraDirectConnection with no session yet; calling getConnection on it
     * opens the session.
     */
    public static CassandraDirectConnection getInstance(String host, int port, String username, String password, String datacenter, String keyspace) {
        return new CassandraDirectConnection(host, port, username, password, datacenter, keyspace);
    }

    protected abstract ZNoSqlConnection getConnection();

    /**
     * Lists the tables of the keyspace given at construction, not the keyspace argument.
     */
    @Override
    public List<String> getTablesList(String keyspace) {
        return cassandraDBUtil.getTableList(this);
    }

    @Override
    public ZNoSqlResultSet executeQuery(String databaseName, String tableName, ZNoSqlQuery query) {
        return cassandraDBUtil.executeQuery(this.cqlSession, query);
    }

    @Override
    public Long getRowCount(String keyspace, String query) {
        long rowCount = cassandraDBUtil.getRowCount(this, query);
        return rowCount;
    }

    @Override
    public String getDocumentDBVersion(String keyspace) {
        return null;
    }

    @Override
    public void close() {
        // Only an open session is closed, so a second close, or a close before connecting, does
        // nothing.
        if (cqlSession != null && !cqlSession.isClosed()) {
            cqlSession.close();
        }
    }

    public JSONObject getTableMeta(ZNoSqlConnection conn, ZNoSqlQuery query) {
        return cassandraDBUtil.getTableMeta((CassandraConnection) conn, query);
    }

}
