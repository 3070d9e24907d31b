/*
 * Connects to Cosmos through the HTTP proxy described by ProxyDetails, storing the built client on
 * this object and returning the object itself.
 */
package com.zoho.database.nonjdbc.cosmosdb;

import com.zoho.database.connectivity.proxy.ProxyDetails;
import com.zoho.database.nonjdbc.ZNoSqlConnection;
import com.zoho.database.nonjdbc.ZNoSqlTimeOut;

public class CosmosHttpProxyConnection extends CosmosConnection
{

    public ZNoSqlConnection getConnection(String host, String key, ProxyDetails proxyDetails) throws Exception {
      // A null timeout keeps the default gateway settings apart from the proxy.
      setCosmosClient(cosmosDBUtil.getCosmosHttpProxyClient(host, key,proxyDetails,null));
        return this;
    }

    public ZNoSqlConnection getConnection(String host, String key, ZNoSqlTimeOut timeOut, ProxyDetails proxyDetails) throws Exception {
      setCosmosClient(cosmosDBUtil.getCosmosHttpProxyClient(host, key,proxyDetails,timeOut));
      return this;
    }
}
