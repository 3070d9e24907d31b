/*
 * Connects straight to the Cosmos endpoint: each getConnection builds a client, stores it on this
 * object and returns this same object, so a repeated call replaces the stored client.
 */
package com.zoho.database.nonjdbc.cosmosdb;

import com.zoho.database.nonjdbc.ZNoSqlConnection;
import com.zoho.database.nonjdbc.ZNoSqlTimeOut;

class CosmosDirectConnection extends CosmosConnection
{
  public ZNoSqlConnection getConnection(String host, String key) throws Exception {
      setCosmosClient(cosmosDBUtil.getCosmosClient(host, key,null));
    return this;
  }

  public ZNoSqlConnection getConnection(String host, String key, ZNoSqlTimeOut timeOut) throws Exception {
      setCosmosClient(cosmosDBUtil.getCosmosClient(host, key,timeOut));
      return this;
  }
}
