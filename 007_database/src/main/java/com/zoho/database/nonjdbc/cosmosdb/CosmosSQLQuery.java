/*
 * Immutable holder of Cosmos SQL text; it is the query type that CosmosDBUtil.executeQuery casts
 * to.
 */
package com.zoho.database.nonjdbc.cosmosdb;

import com.zoho.database.nonjdbc.ZNoSqlQuery;

class CosmosSQLQuery implements ZNoSqlQuery {
  private final String query;

  public CosmosSQLQuery(String query) {
    this.query = query;
  }

  public String getQuery() {
    return this.query;
  }
}
