/*
 * Holds MongoDB settings: the document key field name and four timeout values. It also exposes the
 * shared database and NoSQL constants by extending both interfaces.
 */
package com.zoho.agent.datasource.sql.task.nosql.mongodb;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.task.nosql.NoSQLConstants;
import com.zoho.agent.system.duckdb.AgentConfigCache;

public interface MongoConstants extends DBConstants, NoSQLConstants {
    String MONGO_PKKEY = "_id";
    /**
     * Each value is parsed when the interface is initialized. A missing or non-numeric setting
     * makes parseLong throw at that point.
     */
    long MONGO_MAX_WAIT_TIME_VALUE = Long.parseLong(AgentConfigCache.getConfigProperty("MONGO_MAX_WAIT_TIME"));
    long MONGO_SOCKET_CONNECT_TIMEOUT_VALUE = Long.parseLong(AgentConfigCache.getConfigProperty("MONGO_SOCKET_CONNECT_TIME_OUT"));
    long MONGO_MAX_CONNECTION_LIFETIME_VALUE = Long.parseLong(AgentConfigCache.getConfigProperty("MONGO_MAX_CONN_LIFE_TIME"));
    long MONGO_SOCKET_READ_TIMEOUT_VALUE = Long.parseLong(AgentConfigCache.getConfigProperty("MONGO_SOCKET_READ_TIME_OUT"));
}
