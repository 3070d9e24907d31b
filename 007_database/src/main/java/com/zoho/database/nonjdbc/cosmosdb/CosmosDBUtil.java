/*
 * Builds Cosmos clients, with or without an HTTP proxy and a timeout, and runs queries and counts
 * against a container. Every client uses gateway mode, and query results come back wrapped in
 * CosmosResultSet.
 */
package com.zoho.database.nonjdbc.cosmosdb;

import com.azure.core.http.ProxyOptions;
import com.azure.cosmos.CosmosClient;
import com.azure.cosmos.CosmosClientBuilder;
import com.azure.cosmos.CosmosDatabase;
import com.azure.cosmos.GatewayConnectionConfig;
import com.azure.cosmos.models.CosmosQueryRequestOptions;
import com.fasterxml.jackson.databind.JsonNode;
import com.zoho.database.connectivity.proxy.ProxyDetails;
import com.zoho.database.nonjdbc.ZNoSqlQuery;
import com.zoho.database.nonjdbc.ZNoSqlResultSet;
import com.zoho.database.nonjdbc.ZNoSqlTimeOut;
import com.zoho.database.nonjdbc.ZNoSqlUtil;

import java.net.InetSocketAddress;
import java.time.Duration;

class CosmosDBUtil extends ZNoSqlUtil implements CosmosDBConstants{
  
  static CosmosDBUtil getInstance(){
    return new CosmosDBUtil();
  }
  
  Long getContainerRowCount(CosmosDatabase database, String containerName) {
    // Runs the count query and reads its first result as a long; asLong(0) yields 0 when that node
    // is not numeric.
    return database.getContainer(containerName).queryItems(getCountQuery(containerName),new CosmosQueryRequestOptions(),JsonNode.class).stream().findFirst().get().asLong(0);
  }
  
  private String getCountQuery(String containerName) {
    // For container orders this yields select value count(*) from orders.
    return COUNTQUERY.replaceAll(CONTAINERNAMESYNTAX, containerName);
  }
  
  CosmosClient getCosmosClient(String host,String key,ZNoSqlTimeOut timeOut) {
      // A null timeout leaves the gateway config at its defaults.
      GatewayConnectionConfig connectionConfig = timeOut != null ? getConnectionConfig(timeOut) : new GatewayConnectionConfig();
      return new CosmosClientBuilder().endpoint(host).key(key).gatewayMode(connectionConfig).buildClient();
  }
  
  CosmosClient getCosmosHttpProxyClient(String host,String key,ProxyDetails proxyDetails,ZNoSqlTimeOut timeOut) {
      // The proxy address is created unresolved, so the proxy host name is not resolved here.
      ProxyOptions proxyOptions = new ProxyOptions(ProxyOptions.Type.HTTP,InetSocketAddress.createUnresolved(proxyDetails.getProxyHost(),proxyDetails.getProxyPort()));
      proxyOptions.setCredentials(proxyDetails.getUserName(),proxyDetails.getPassword());
      GatewayConnectionConfig connectionConfig = timeOut != null ? getConnectionConfig(proxyOptions,timeOut) : new GatewayConnectionConfig().setProxy(proxyOptions);
      return new CosmosClientBuilder().endpoint(host).key(key).gatewayMode(connectionConfig).buildClient();
  }
  
  /**
   * The socket connect timeout, read as seconds, becomes the gateway idle connection timeout; for
   * example, 30 gives a 30-second idle timeout.
   */
  GatewayConnectionConfig getConnectionConfig(ZNoSqlTimeOut timeOut) {
      return new GatewayConnectionConfig()
              .setIdleConnectionTimeout(Duration.ofSeconds(timeOut.getSocketConnectTimeout()));
  }
  
  /**
   * Same as the single-argument form, but traffic also goes through the given proxy.
   */
  GatewayConnectionConfig getConnectionConfig(ProxyOptions proxyOptions,ZNoSqlTimeOut timeOut) {
      return new GatewayConnectionConfig()
              .setProxy(proxyOptions)
              .setIdleConnectionTimeout(Duration.ofSeconds(timeOut.getSocketConnectTimeout()));
  }
  
  /**
   * The query must be a CosmosSQLQuery, such as ZCosmoQueryWrapper.getQuery returns, or the cast
   * throws ClassCastException; its text runs against the named container with default request
   * options.
   */
  ZNoSqlResultSet<JsonNode> executeQuery(CosmosDatabase cosmosDatabase, String table, ZNoSqlQuery noSqlQuery) {
    return new CosmosResultSet(cosmosDatabase.getContainer(table).queryItems(((CosmosSQLQuery) noSqlQuery).getQuery(), new CosmosQueryRequestOptions(), JsonNode.class));
  }
}
