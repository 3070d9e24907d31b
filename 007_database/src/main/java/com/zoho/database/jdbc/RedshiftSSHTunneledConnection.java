/*
 * Adds statement cancellation to an SSH-tunnelled connection by terminating its server backend
 * from a second connection. getConnection opens the tunnel and the connection through the
 * superclass, then records the backend process id with pg_backend_pid. killConnection and
 * cancelStatement use that id with pg_terminate_backend. Closing shuts the JDBC connection before
 * the tunnel.
 */
package com.zoho.database.jdbc;

import com.zoho.database.connectivity.DBConnectionDetails;
import com.zoho.database.connectivity.ssh.TunnelDetails;
import com.zoho.database.error.ZDBConnectorError;
import com.zoho.database.error.ZDBConnectorException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RedshiftSSHTunneledConnection extends SSHTunneledConnection 
{
	private static final Logger LOGGER = Logger.getLogger(RedshiftSSHTunneledConnection.class.getName());
	
	/**
	 * Backend process id of dbConn, set after each successful getConnection and needed by
	 * killConnection.
	 */
	private String connId;
	public RedshiftSSHTunneledConnection(DBConnectionDetails dbConnectionDetails, TunnelDetails tunnelDetails,Properties info) throws Exception 
	{
		super(dbConnectionDetails, tunnelDetails,info);
	}
	public RedshiftSSHTunneledConnection(DBConnectionDetails dbConnectionDetails, TunnelDetails tunnelDetails,Properties info,boolean canUseConnectionPool,JSONObject conPoolProperties) throws Exception 
	{
		super(dbConnectionDetails, tunnelDetails,info,canUseConnectionPool,conPoolProperties);
	}
	/**
	 * Closes the JDBC connection before the superclass tears down the tunnel that it runs over.
	 */
	@Override
	protected void connectionClosed()
	{
		try
		{
			if(dbConn != null && !dbConn.isClosed())
			{
				dbConn.close();
			}
		}
		catch (SQLException e) 
		{
			throw new ZDBConnectorException(ZDBConnectorError.TUNNEL_FAILED,null,null);
		}
		super.connectionClosed();
	}
	/**
	 * Fails with TUNNEL_FAILED when the query returns no row, so getConnection never succeeds
	 * without an id.
	 */
	private void getConnectionID() throws Exception
	{
		Statement st = null;
		ResultSet rs = null;
		try
		{
			st = dbConn.createStatement();
			rs = st.executeQuery("select pg_backend_pid();");
			if(rs.next())
			{
				connId = rs.getString(1);
			}
			else
			{
				throw new ZDBConnectorException(ZDBConnectorError.TUNNEL_FAILED,null,null);
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			if(rs != null)
			{
				rs.close();
			}
			if(st != null)
			{
				st.close();
			}
		}
	}
	@Override
	public void killConnection() 
	{
		Connection killer = null;
		Statement st = null;
		ResultSet result = null;
		// getConnection below reuses this object and overwrites connId and dbConn, so the target
		// is saved first and restored in finally.
		String targetId = connId;
		Connection targetConn = dbConn;
		try
		{
			killer = getConnection();
			st = killer.createStatement();
			LOGGER.log(Level.INFO,"Invoking Query to Kill connection");
			result = st.executeQuery("select pg_terminate_backend("+targetId+");");
			LOGGER.log(Level.INFO,"Kill connection query invoked");
		}
		catch(Exception e)
		{
			LOGGER.log(Level.INFO,"Exception occurred while Killing connection using query.",e);
			// When the kill query cannot run, the port forward and SSH session are dropped
			// instead, which also cuts the target connection.
			super.stopLocalServer();
		}
		finally
		{			
			try
			{
				if(result != null)
				{
					result.close();
				}
				if(st != null)
				{
					st.close();
				}
				if(killer != null)
				{
					killer.close();
				}
			}
			catch(Exception e)
			{
				LOGGER.log(Level.INFO,"Exception occurred while close resources associate with kill query",e);
			}
			connId = targetId;
			dbConn = targetConn;
		}
	}
	@Override
	public DBConnection getConnection() throws Exception
	{
		try 
		{
			super.getConnection();
			getConnectionID();
			return this;
		}
		catch(Exception e)
		{
			connectionClosed();
			throw e;
		}
	}
	
	/**
	 * Terminating the backend ends the whole session, not just the running statement.
	 */
	@Override
	public void cancelStatement() 
	{
		LOGGER.log(Level.INFO,"Cancelling statement via another connection");
		killConnection();
		LOGGER.log(Level.INFO,"Canceled statement via another connection");
	}
	
	@Override
	public boolean cancelStatementImplented() 
	{
		return true;
	}
}
