/*
 * Holds Cosmos DB constants: the document key field name, and a timeout read from the agent config
 * when the interface first loads.
 */
package com.zoho.agent.datasource.sql.task.nosql.cosmosdb;

import com.zoho.agent.utils.AgentConstants;

public interface CosmosConstants {
    String COSMOS_PKKEY="id";
    long COSMOS_SOCKET_CONNECT_TIMEOUT_VALUE = Long.parseLong(AgentConstants.getAgentConfig().getProperty("COSMOS_SOCKET_READ_TIME_OUT"));
}
