/*
 * Holds Cosmos settings: the document key field name and a timeout read from agent configuration.
 */
package com.zoho.agent.datasource.sql.task.nosql.cosmosdb;

import com.zoho.agent.system.duckdb.AgentConfigCache;

public interface CosmosConstants {

    String COSMOS_PKKEY = "id";
    long COSMOS_SOCKET_CONNECT_TIMEOUT_VALUE = Long.parseLong(AgentConfigCache.getConfigProperty("COSMOS_SOCKET_READ_TIME_OUT"));
}
