/*
 * Holds the Cassandra primary-key field name and inherits the shared database and NoSQL constants.
 */
package com.zoho.agent.datasource.sql.task.nosql.cassandradb;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.task.nosql.NoSQLConstants;

/**
 * Cassandra connection releated constants
 */
public interface CassandraConstants extends DBConstants, NoSQLConstants {

    String CASSANDRA_PKKEY = "id";

}
