/*
 * Holds one Cosmos DB client and answers the generic NoSQL connection calls with it: listing
 * databases and containers, running queries and counting rows, the last two through the shared
 * CosmosDBUtil helper. The client starts unset, so a subclass's getConnection must install it with
 * setCosmosClient before any lookup. Only close checks for a missing client.
 */
package com.zoho.database.nonjdbc.cosmosdb;

import com.azure.cosmos.CosmosClient;
import com.azure.cosmos.CosmosDatabase;
import com.azure.cosmos.models.CosmosContainerProperties;
import com.azure.cosmos.models.CosmosDatabaseProperties;
import com.zoho.database.nonjdbc.ZNoSqlConnection;
import com.zoho.database.nonjdbc.ZNoSqlQuery;
import com.zoho.database.nonjdbc.ZNoSqlResultSet;

import java.util.List;
import java.util.stream.Collectors;

/**
* Azure Cosmo DB driver implementation
*/
public abstract class CosmosConnection implements ZNoSqlConnection {
  /**
   * Shared with subclasses, which use it to build the client they store.
   */
  CosmosDBUtil cosmosDBUtil = new CosmosDBUtil();
  private CosmosClient cosmosClient;

  /**
   * Returns a direct-connection subclass whose client is still unset; call its getConnection
   * before anything else.
   */
  public static CosmosConnection getInstance() {
    return new CosmosDirectConnection();
  }

  CosmosClient getCosmosClient() {
    return this.cosmosClient;
  }

  void setCosmosClient(CosmosClient cosmosClient) {
    this.cosmosClient = cosmosClient;
  }

  @Override
  public List<String> getTablesList(String database) {
    // Maps each container's properties to its id, so the list holds container names.
    return getCosmosClient().getDatabase(database).readAllContainers().stream().map(CosmosContainerProperties::getId)
        .collect(Collectors.toList());
  }

  @Override
  public List<String> getDatabaseList() {
    return getCosmosClient().readAllDatabases().stream().map(CosmosDatabaseProperties::getId)
        .collect(Collectors.toList());
  }

  @Override
  public ZNoSqlResultSet executeQuery(String database, String table, ZNoSqlQuery query) {
    return cosmosDBUtil.executeQuery(getCosmosDatabase(database), table, query);
  }

  @Override
  public Long getRowCount(String database, String table) {
    return cosmosDBUtil.getContainerRowCount(getCosmosDatabase(database), table);
  }

  @Override
  public String getDocumentDBVersion(String databaseName) {
      return null;
  }

  @Override
  public void close() {
    if (this.getCosmosClient() != null) {
      this.getCosmosClient().close();
    }
  }

  private CosmosDatabase getCosmosDatabase(String databaseName) {
    return this.getCosmosClient().getDatabase(databaseName);
  }
}
