/*
 * Reaches a database through an SSH local port forward made with JSch. Before the first
 * connection, setConnectionURL opens a session to the tunnel host, forwards a free local port to
 * the database host and port, and rewrites connUrl to point at localhost and that port.
 * DirectJDBCConnection then connects through it. With pooling, opsBeforeNewConnection does the
 * same set-up and passes the URL to the data source. For an external tunnel that needs a SOCKS
 * proxy, the tunnel host is registered with the proxy at construction and the proxy state is
 * cleared on close.
 */
package com.zoho.database.jdbc;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.zoho.database.connectivity.DBConnectionDetails;
import com.zoho.database.connectivity.socks.SocksProxyAPI;
import com.zoho.database.connectivity.socks.SocksProxyConnection;
import com.zoho.database.connectivity.ssh.TunnelDetails;
import com.zoho.database.error.ZDBConnectorError;
import com.zoho.database.error.ZDBConnectorException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SSHTunneledConnection extends DirectJDBCConnection implements DBConnectorConstants{
	
	private static final Logger LOGGER = Logger.getLogger(SSHTunneledConnection.class.getName());
	private final boolean isExternalSSHTunnel;
	private final TunnelDetails tunnelDetails;
	private final DBConnectionDetails dbConnectionDetails;
	Session session = null;
	 JSch jsch = null; 
	 private int boundPort;
	 private Long createdTime;
	private Long externalSSHTunnelTimeout;
	/**
	 * Guards the one-time set-up. After the first rewrite connUrl has no placeholders left, so the
	 * tunnel is built only once per object.
	 */
	private boolean isTunnelCreated = false;
	/**
	 * When true, connectionClosed leaves the SSH session open.
	 */
	private boolean isTunnelUsedForConnectionPool =false;
	 public SSHTunneledConnection(DBConnectionDetails dbConnectionDetails, TunnelDetails tunnelDetails,Properties info) throws Exception 
	 {
		super(dbConnectionDetails ,info);
		this.isExternalSSHTunnel = tunnelDetails.getIsExtTunnel();
		this.dbConnectionDetails = dbConnectionDetails;
		this.tunnelDetails = tunnelDetails;
		if(isExternalSSHTunnel && tunnelDetails.getNeedSocksProxy() ) {
			List<String> sshHosts = new ArrayList<>();
			sshHosts.add(tunnelDetails.getTunnelHost());
			SocksProxyConnection.addHostToSocksProxy(sshHosts);
		}
	}

	public SSHTunneledConnection(DBConnectionDetails dbConnectionDetails, TunnelDetails tunnelDetails,Properties info,boolean canUseConnectionPool,JSONObject conPoolProperties) throws Exception
	{
		super(dbConnectionDetails ,info);
		this.isExternalSSHTunnel = tunnelDetails.getIsExtTunnel();
		this.dbConnectionDetails = dbConnectionDetails;
		this.tunnelDetails = tunnelDetails;
		if(isExternalSSHTunnel && tunnelDetails.getNeedSocksProxy() ) {
			if(conPoolProperties != null){
				// The timeout comes from EXTERNAL_SSH_TUNNEL_TIMEOUT, or from the pool defaults
				// when that key is absent.
				setExternalSSHTunnelTimeout(conPoolProperties.optLong("EXTERNAL_SSH_TUNNEL_TIMEOUT",(Long) ZConnectionPoolConstants.DEFAULT_PROPERTIES.get("EXTERNAL_SSH_TUNNEL_TIMEOUT_DEFAULT")));
			}
			List<String> sshHosts = new ArrayList<>();
			sshHosts.add(tunnelDetails.getTunnelHost());
			SocksProxyConnection.addHostToSocksProxy(sshHosts);
		}
		// Set after super because the two-argument super constructor does not take the pool
		// settings.
		setCanUseConnectionPool(canUseConnectionPool);
		setConPoolProperties(conPoolProperties);
	}

	public void  setIsTunnelUsedForConnectionPool(boolean isTunnelUsedForConnectionPool)
	{
		this.isTunnelUsedForConnectionPool=isTunnelUsedForConnectionPool;
	}


	public Long getCreatedTime() {
		return createdTime;
	}

	public void  setCreatedTime(Long createdTime)
	{
		this.createdTime=createdTime;
	}

	public Long getExternalSSHTunnelTimeout(){
		return externalSSHTunnelTimeout;
	}

	public void  setExternalSSHTunnelTimeout(Long externalSSHTunnelTimeout)
	{
		this.externalSSHTunnelTimeout=externalSSHTunnelTimeout;
	}

	public boolean getIsExternalSSHTunnel() {
		return isExternalSSHTunnel;
	}

	@Override
	protected void opsBeforeNewConnection(ZDataSource ds) {
		// Only the first call builds the tunnel. A null data source means the tunnel is not
		// serving a pool, so closing will disconnect it.
		if(!isTunnelCreated) {
			setConnectionURL();
			if(ds != null){
				ds.setUrl(connUrl);
			}else{
				isTunnelUsedForConnectionPool =false;
			}
		}
	}

	/**
	 * Any tunnel failure closes what was opened and surfaces as EXT_SSH_ERROR for external tunnels
	 * or TUNNEL_FAILED otherwise. Example: a bound port of 53001 turns <HOSTNAME>:<PORT> into
	 * localhost:53001.
	 */
	private void setConnectionURL() {
		try {
			tunnelL();
		} catch (Exception e) {
			connectionClosed();
			if(isExternalSSHTunnel)
			{
				 throw new ZDBConnectorException(ZDBConnectorError.EXT_SSH_ERROR,null,null);
			}
			else
			{
				throw new ZDBConnectorException(ZDBConnectorError.TUNNEL_FAILED,null,null);
			}
		}
		connUrl = connUrl.replaceAll("<HOSTNAME>","localhost");
		connUrl = connUrl.replaceAll("<PORT>",""+boundPort);
		isTunnelCreated = true;
	}

	@Override
	public DBConnection getConnection() throws Exception
    {
    	try
    	{
    		// With pooling on, the tunnel is built through opsBeforeNewConnection instead.
    		if(!canUseConnectionPool && !isTunnelCreated) {
				setConnectionURL();
			}
    		super.getConnection();
    		return this;
    	}
    	catch(Exception e)
    	{
    		connectionClosed();
    		throw e;
    	}
    }
	@Override
	protected void connectionClosed()
	{
		try{
				// A tunnel shared by a pool stays connected; only the tunnel of a single
				// connection is disconnected here.
				if(!isTunnelUsedForConnectionPool){
				disconnect();
				LOGGER.log(Level.FINE,"Tunnel Closed");
			}
			if(isExternalSSHTunnel && tunnelDetails.getNeedSocksProxy()) {
				SocksProxyConnection.close();
				SocksProxyAPI.resetFailedEntryMap();
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception occurred while closing sshtunnel: ",e);
		}
	}
	
	private void tunnelL() throws Exception {
		try {
			createSession();
			 // Port 0 asks for any free local port, and -1 is treated as failure. Any exception,
			 // including the one thrown for -1, is logged and rethrown as the error kind for this
			 // tunnel type.
			 int boundPort = connect();
			 if(boundPort == -1) {
				if(isExternalSSHTunnel)
				{
					 throw new ZDBConnectorException(ZDBConnectorError.EXT_SSH_ERROR,null,null);
				}
				else
				{
					throw new ZDBConnectorException(ZDBConnectorError.TUNNEL_FAILED,null,null);
				}
			} 
			this.boundPort = boundPort;
			LOGGER.log(Level.INFO,"SSH Connected Successfully and bound port created...{0}",new Object[] {boundPort});
				
		} catch (Exception e) {
	        LOGGER.log(Level.SEVERE,"Stack Trace : ",e);
	        if(isExternalSSHTunnel)
			{
				 throw new ZDBConnectorException(ZDBConnectorError.EXT_SSH_ERROR,null,null);
			}
			else
			{
				throw new ZDBConnectorException(ZDBConnectorError.TUNNEL_FAILED,null,null);
			}
		}
	}
	
	private void createSession() throws JSchException {
		
		jsch = new JSch(); 
		// Auth type 0 uses the tunnel password. Any other value uses the private key file with its
		// passphrase, which JSch must hold before the session is created.
		if(tunnelDetails.getTunnelAuthType()==0)
		{
			session = jsch.getSession(tunnelDetails.getTunnelUser(), tunnelDetails.getTunnelHost(),tunnelDetails.getTunnelPort());
			session.setPassword(tunnelDetails.getTunnelPassword());
		}
		else
		{
			jsch.addIdentity(tunnelDetails.getTunnelPrivateKeyLoc(),tunnelDetails.getTunnelPassPhrase());
			session = jsch.getSession(tunnelDetails.getTunnelUser(), tunnelDetails.getTunnelHost(),tunnelDetails.getTunnelPort());
		}
		jsch.setHostKeyRepository(null);
        session.setConfig("StrictHostKeyChecking", "no");
        
	 }
	
	private int connect() throws Exception {
		
		if(session==null) {
			createSession();
		}
		try
		{
			session.connect();
		}
		catch(JSchException jschEx) 
		{
			throw jschEx;
		}
		// A timeout of 0 uses the plain forward. Otherwise the overload with a connect timeout is
		// used, binding on the default address with no socket factory.
		if(tunnelDetails.getPortForwardingTimeout() == 0){
			return session.setPortForwardingL(0, dbConnectionDetails.getDbHost(), dbConnectionDetails.getDbPort());
		}
		return session.setPortForwardingL(null,0, dbConnectionDetails.getDbHost(), dbConnectionDetails.getDbPort(), null, tunnelDetails.getPortForwardingTimeout());
	}

	private void disconnect(){
	    if(session!=null && session.isConnected()) {
			session.disconnect();
	    }
	}

	/**
	 * Removes the local forward, then disconnects the session; JSch failures map to the same error
	 * kinds as set-up.
	 */
	protected void stopLocalServer(){
		if(boundPort != -1)
		{
			try {
				session.delPortForwardingL(boundPort);
			} catch (JSchException e) {
				if(isExternalSSHTunnel)
				{
					 throw new ZDBConnectorException(ZDBConnectorError.EXT_SSH_ERROR,null,null);
				}
				else
				{
					throw new ZDBConnectorException(ZDBConnectorError.TUNNEL_FAILED,null,null);
				}
			}
		}
		disconnect();
	}
	
	/**
	 * Dropping the forward and the session cuts the database connection's transport from under it.
	 */
	@Override
	public void killConnection() 
	{
		stopLocalServer();
	}
}
