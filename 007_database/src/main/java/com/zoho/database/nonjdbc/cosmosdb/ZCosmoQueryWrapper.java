/*
 * Keeps the raw query text and hands out a new CosmosSQLQuery on each getQuery call.
 */
package com.zoho.database.nonjdbc.cosmosdb;

import com.zoho.database.nonjdbc.ZNoSqlQuery;
import com.zoho.database.nonjdbc.ZNoSqlQueryWrapper;

public final class ZCosmoQueryWrapper implements ZNoSqlQueryWrapper{
  private final String query;
  
  public ZCosmoQueryWrapper(String query) {
    this.query=query;
  }

  @Override
  public ZNoSqlQuery getQuery() {
    return new CosmosSQLQuery(query);
  }
}
