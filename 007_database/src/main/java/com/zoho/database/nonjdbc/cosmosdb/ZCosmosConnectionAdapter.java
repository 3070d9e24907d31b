/*
 * Holds the settings for one database endpoint and opens a new connection on each request. The
 * connection type string decides between a direct connector and an HTTP proxy connector, and the
 * timeout is passed only when one is set. validateConnection checks the settings by opening a
 * connection and closing it at once.
 */
package com.zoho.database.nonjdbc.cosmosdb;

import com.zoho.database.connectivity.proxy.ProxyDetails;
import com.zoho.database.nonjdbc.ZNoSqlConnection;
import com.zoho.database.nonjdbc.ZNoSqlConnectionAdapter;
import com.zoho.database.nonjdbc.ZNoSqlTimeOut;

public class ZCosmosConnectionAdapter implements ZNoSqlConnectionAdapter
{
    private final String host;
    private final String key;
    private final ZNoSqlTimeOut timeOut;
    /**
     * Compared case-sensitively in getConnection, so a null value there throws
     * NullPointerException.
     */
    private final String connectionType;
    private final ProxyDetails proxyDetails;
    
    public ZCosmosConnectionAdapter(String host, String key, ZNoSqlTimeOut timeOut, String connectionType) {
        this(host,key,timeOut,connectionType,null);
    }
    
    public ZCosmosConnectionAdapter(String host, String key, ZNoSqlTimeOut timeOut, String connectionType, ProxyDetails proxyDetails) {
        this.host=host;
        this.key=key;
        this.timeOut=timeOut;
        this.connectionType=connectionType;
        this.proxyDetails=proxyDetails;
    }
    
    /**
     * Defaults to a direct connection with no timeout and no proxy.
     */
    public ZCosmosConnectionAdapter(String host, String key) {
        this(host,key,null,"DIRECTCONNECTION",null);
    }

    @Override
    public ZNoSqlConnection getConnection() throws Exception {
        if(connectionType.equals("DIRECTCONNECTION")) {
            return timeOut == null ? new CosmosDirectConnection().getConnection(host, key) : new CosmosDirectConnection().getConnection(host, key, timeOut);
        }
        else if(connectionType.equals("SOCKSCONNECTION")){
            throw new UnsupportedOperationException("Socks proxy connection is not supported for this database");
        }
        else {
            // Reached for every type string other than the two named above, including unknown
            // ones.
            return timeOut == null ? new CosmosHttpProxyConnection().getConnection(host, key, proxyDetails) : new CosmosHttpProxyConnection().getConnection(host, key,timeOut,proxyDetails);
        }
    }

    @Override
    public void validateConnection() throws Exception {
        // Any failure to connect propagates as the validation error.
        getConnection().close();
    }

}
