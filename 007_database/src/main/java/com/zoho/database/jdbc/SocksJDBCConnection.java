/*
 * Sends a JDBC connection through a SOCKS proxy by registering the database host with
 * SocksProxyAPI at construction and again before each pooled connection. The connect itself comes
 * from DirectJDBCConnection, whose retry logic reads hostName to clear a failed proxy entry on a
 * socket timeout. A successful connect resets the proxy's failed-entry map, while a failure or a
 * close calls removeAll and resets that map.
 */
package com.zoho.database.jdbc;

import com.zoho.database.connectivity.DBConnectionDetails;
import com.zoho.database.connectivity.socks.SocksProxyAPI;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SocksJDBCConnection extends DirectJDBCConnection{
	private static final Logger LOGGER = Logger.getLogger(SocksJDBCConnection.class.getName());
	/**
	 * Package-visible so DirectJDBCConnection's worker can read it when clearing failed proxy
	 * entries.
	 */
	String hostName;
	public SocksJDBCConnection(String hostName,String connUrl,Properties connProp,int loginTimeOut)
	{
		super(connUrl, connProp, loginTimeOut);
		setSocksParams(hostName);
	}
	public SocksJDBCConnection(String hostName,String connUrl,Properties connProp,int loginTimeOut,String className)
	{
		super(className,connUrl, connProp, loginTimeOut);
		setSocksParams(hostName);
	}
	public SocksJDBCConnection(String hostName,String connUrl,Properties connProp,int loginTimeOut,String className,boolean canUseConnectionPool,JSONObject conPoolProperties)
	{
		this(hostName,connUrl, connProp, loginTimeOut,className);
		setCanUseConnectionPool(canUseConnectionPool);
		setConPoolProperties(conPoolProperties);
	}
	public SocksJDBCConnection(DBConnectionDetails dbConnectionDetails, Properties connProp)
	{
	    super(dbConnectionDetails,connProp);
	    setSocksParams(dbConnectionDetails.getDbHost());
	}
	public SocksJDBCConnection(DBConnectionDetails dbConnectionDetails, Properties connProp,boolean canUseConnectionPool,JSONObject conPoolProperties)
	{
		  super(dbConnectionDetails,connProp,canUseConnectionPool,conPoolProperties);
		setSocksParams(dbConnectionDetails.getDbHost());
	}

	public void setSocksParams(String hostName)
	{
		this.hostName = hostName;
		addHostToProxy();
	}

	/**
	 * Re-registers the host before each new pooled connection, since connectionClosed calls
	 * SocksProxyAPI.removeAll.
	 */
	@Override
	protected void opsBeforeNewConnection(ZDataSource ds) {
		addHostToProxy();
	}

	void addHostToProxy(){
		boolean hostAddedForUsingSocksProxy = SocksProxyAPI.addHostForUsingSocksProxy(hostName);
		LOGGER.log(Level.INFO,"Added host to SOCKS proxy host {0} : {1}",new Object[]{hostName,hostAddedForUsingSocksProxy});
	}
	@Override
	public DBConnection getConnection() throws Exception {
		try
		{
			super.getConnection();
		}
		catch (Exception e) {
			// Proxy registrations are cleared before the failure propagates.
			connectionClosed();
			throw e;
		}
		SocksProxyAPI.resetFailedEntryMap();
		return this;
	}


	@Override
	protected void  connectionClosed()
	{
		SocksProxyAPI.removeAll();
		SocksProxyAPI.resetFailedEntryMap();
	}
}
