package com.zoho.database.nonjdbc.cassandradb;

import com.zoho.database.nonjdbc.ZNoSqlConnection;
import com.zoho.database.nonjdbc.ZNoSqlConnectionAdapter;

/**
 * A ZNoSqlConnectionAdapter implementation for Cassandra database.
 * This class provides a simplified way to create connections to a Cassandra cluster.
 */
public class CassandraConnectionAdapter implements ZNoSqlConnectionAdapter {
    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final String datacenter;
    private final String keyspace;

    /**
     * Constructs a new CassandraConnectionAdapter.
     *
     * @param host       The Cassandra server hostname or IP address
     * @param port       The Cassandra server port
     * @param username   The username for authentication
     * @param password   The password for authentication
     * @param datacenter The datacenter to connect to
     * @param keyspace   The keyspace to use
     */
    public CassandraConnectionAdapter(String host, int port, String username, String password, String datacenter, String keyspace) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.datacenter = datacenter;
        this.keyspace = keyspace;
    }

    /**
     * Creates and returns a new ZNoSqlConnection using the configured parameters.
     * This method creates a new connection each time it's called.
     *
     * @return A new ZNoSqlConnection instance
     * @throws Exception If there's an error creating the connection
     */
    @Override
    public ZNoSqlConnection getConnection() throws Exception {
        return CassandraConnection.getInstance(host, port, username, password, datacenter, keyspace).getConnection();
    }

    /**
     * Validates if the connection can be established with the provided configuration.
     *
     * @throws Exception If the connection cannot be established
     */
    @Override
    public void validateConnection() throws Exception {
        getConnection().close();
    }
}
