/*
 * Opens a JDBC connection on a separate thread so the caller can stop waiting once the login
 * timeout plus ten seconds has passed. getConnection builds a GetDBConnection task from the stored
 * URL, properties, driver class, optional class loader and pool settings, starts it, and waits on
 * the task's monitor. The task loads the driver, tries the connection pool when it is enabled,
 * falls back to DriverManager, and notifies when it is done. Both sides share the
 * connectionReturned flag, and whichever sets it first decides whether a connection that arrives
 * after the caller gave up gets closed. Subclasses rewrite connUrl or add proxy hooks before
 * delegating here.
 */
package com.zoho.database.jdbc;

import com.zoho.database.connectivity.DBConnectionDetails;
import com.zoho.database.connectivity.socks.SocksProxyAPI;
import com.zoho.database.error.ZDBConnectorError;
import com.zoho.database.error.ZDBConnectorException;

import java.net.SocketTimeoutException;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DirectJDBCConnection extends DBConnection {

      
    /**
     * The same Properties object is handed to each GetDBConnection, whose constructor removes
     * RETRY_COUNT_ON_SOCKS_TIMEOUT from it, so only the first attempt on this object sees that
     * key.
     */
    private final Properties connProp;
    private final int loginTimeOut;
   
    /**
     * Public and mutable because SSHTunneledConnection replaces its <HOSTNAME> and <PORT>
     * placeholders after opening the tunnel; the worker reads it at connect time.
     */
    public String connUrl;
    protected boolean canUseConnectionPool;
    private String className;
    private JSONObject conPoolProperties;


    private URLClassLoader classLoader;
    
    public DirectJDBCConnection(String connUrl,Properties connProp,int loginTimeOut)
    {
        this.connUrl = connUrl;
        this.connProp = connProp;
        this.loginTimeOut = loginTimeOut;   
    }
    
    public DirectJDBCConnection(String className,String connUrl,Properties connProp,int loginTimeOut)
    {
        this(connUrl, connProp, loginTimeOut);
        this.className = className;
    }

    public DirectJDBCConnection(String className,String connUrl,Properties connProp,int loginTimeOut,boolean canUseConnectionPool,JSONObject conPoolProperties)
    {
        this(connUrl, connProp, loginTimeOut);
        this.className = className;
        this.canUseConnectionPool=canUseConnectionPool;
        this.conPoolProperties=conPoolProperties;
    }

    public DirectJDBCConnection(String className,String connUrl,Properties connProp,int loginTimeOut,URLClassLoader classLoader)
    {
        this(className, connUrl, connProp, loginTimeOut);
        this.classLoader = classLoader;
    }

    public DirectJDBCConnection(String className,String connUrl,Properties connProp,int loginTimeOut,URLClassLoader classLoader,boolean canUseConnectionPool,JSONObject conPoolProperties)
    {
        this(className, connUrl, connProp, loginTimeOut,canUseConnectionPool,conPoolProperties);
        this.classLoader = classLoader;
    }
    public DirectJDBCConnection(DBConnectionDetails dbConnectionDetails,Properties connProp)
    {
        this(dbConnectionDetails.getClassName(),dbConnectionDetails.getJdbcURL(),connProp,dbConnectionDetails.getLoginTimeout());
    }
    public DirectJDBCConnection(DBConnectionDetails dbConnectionDetails,Properties connProp,boolean canUseConnectionPool,JSONObject conPoolProperties)
    {
        this(dbConnectionDetails.getClassName(),dbConnectionDetails.getJdbcURL(),connProp,dbConnectionDetails.getLoginTimeout(),canUseConnectionPool,conPoolProperties);
    }
    
   public void setCanUseConnectionPool(boolean canUseConnectionPool)
    {
       this.canUseConnectionPool=canUseConnectionPool;
    }
   
   public void setConPoolProperties(JSONObject conPoolProperties)
   {
       this.conPoolProperties=conPoolProperties;
   }
   
   
    /**
     * Returns this with dbConn set, or throws the worker's exception, or throws
     * CONNECTION_TIMED_OUT when the wait ended with neither a connection nor an exception.
     */
    public DBConnection getConnection() throws Exception
    {
        GetDBConnection connMan = new GetDBConnection(connProp,canUseConnectionPool,classLoader,className,conPoolProperties,this);
        // DriverManager's login timeout is a static, JVM-wide setting, so this value also applies
        // to DriverManager connections opened by other threads.
        DriverManager.setLoginTimeout(loginTimeOut);
    	// The monitor is taken before the thread starts, so the worker's notify in its finally
    	// block cannot run until wait has released the lock, and the wake-up is not lost.
    	synchronized(connMan)
    	{
    		Thread connThread = new Thread(connMan);
    		connThread.start();
    		// Example: a loginTimeOut of 30 gives (30+10)*1000 = 40000 ms. When the wait ends by
    		// timeout, the worker thread keeps running in the background.
    		connMan.wait((loginTimeOut+10)*1000L);//wait for 10 secs more than login timeout
    	}
		dbConn = connMan.getConnection();
		if(dbConn != null)
		{
			return this;
		}
		else
		{
			// getException also marks the result as returned. If the worker stored a connection
			// after conn was read above, that connection is closed there.
			Exception e = connMan.getException();
			if(e != null)
			{
				throw e;
			}
			else
			{
				throw new ZDBConnectorException(ZDBConnectorError.CONNECTION_TIMED_OUT, null, null);
			}
		}
        
    }

    /**
     * Delegates every Driver call to a driver loaded from a separate class loader. DriverManager
     * only hands out drivers whose class is visible to the caller's loader, so registering this
     * wrapper, loaded alongside this class, makes the foreign driver reachable through
     * DriverManager.getConnection.
     */
    static class ZAJdbcDriverWrapper implements Driver{

        private final Driver driver;

        ZAJdbcDriverWrapper(Driver driver) {
            this.driver = driver;
        }

        @Override
        public Connection connect(String url, Properties info) throws SQLException {
            return driver.connect(url, info);
        }

        @Override
        public boolean acceptsURL(String url) throws SQLException {
            return driver.acceptsURL(url);
        }

        @Override
        public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
            return driver.getPropertyInfo(url, info);
        }

        @Override
        public int getMajorVersion() {
            return driver.getMajorVersion();
        }

        @Override
        public int getMinorVersion() {
            return driver.getMinorVersion();
        }

        @Override
        public boolean jdbcCompliant() {
            return driver.jdbcCompliant();
        }

        @Override
        public Logger getParentLogger() throws SQLFeatureNotSupportedException {
            return driver.getParentLogger();
        }
    }

    /**
     * A connection attempt run on its own thread. conn and exp carry the result back to
     * getConnection after the notify. connectionReturned goes from false to true at most once, set
     * either by the worker on success or by the caller when it gives up, and the side that loses
     * that race closes any connection it holds.
     */
    static class GetDBConnection implements Runnable
    {
    	Connection conn;
    	Exception exp;
    	Properties prop;
    	String className;
    	JSONObject conPoolProperties;
    	boolean canUseConnectionPool;
        AtomicBoolean connectionReturned = new AtomicBoolean(false);
        DirectJDBCConnection directJDBCConnection;
        URLClassLoader classLoader;
        int retryCountOnSocksTimeOut;
    	GetDBConnection(Properties prop,boolean canUseConnectionPool,URLClassLoader classLoader,String className,JSONObject conPoolProperties,DirectJDBCConnection directJDBCConnection)
    	{
    		this.prop = prop;
    		this.canUseConnectionPool=canUseConnectionPool;
    		this.className = className;
    		this.conPoolProperties = conPoolProperties;
            this.directJDBCConnection = directJDBCConnection;
            this.classLoader = classLoader;
            // The key is read and removed so the driver never receives it, and its value must be a
            // decimal string. Example: "2" allows two retries, and an absent key gives 0.
            this.retryCountOnSocksTimeOut = prop.containsKey("RETRY_COUNT_ON_SOCKS_TIMEOUT")?Integer.parseInt((String) prop.remove("RETRY_COUNT_ON_SOCKS_TIMEOUT")):0;
    	}

    	@Override
    	public void run() 
    	{
    		try 
    		{
                if(classLoader != null)
                {
                    @SuppressWarnings("deprecation")
                    Driver driver = (Driver) Class.forName(className,true,classLoader).newInstance();
                    registerDriverOnce(driver);
                }
                else if(className != null && !className.isEmpty())
                {
                    // Loading the class runs its static initializer, which is where JDBC drivers
                    // register themselves with DriverManager.
                    Class.forName(className);
                }
                if(canUseConnectionPool)
                {
                    conn=ZConnectionPool.getConnection(prop, className, conPoolProperties,directJDBCConnection);
                    checkDelayedSuccessfulConnection();
                }
                // DriverManager is used when pooling is off, or when the pool gave back null and
                // the caller is still waiting.
                if(!canUseConnectionPool || (conn == null && !connectionReturned.get()))
                {
                    getConnectionFromDriver();
                    checkDelayedSuccessfulConnection();
                }
            }
    		catch(Exception e)
    		{
    			this.exp = e;
    		}
            finally {
                // Runs on success and on failure, so the waiting caller wakes as soon as the
                // attempt ends instead of at the full timeout.
                synchronized (this)
                {
                    this.notify();
                }
            }
    	}

        /**
         * Static and synchronized so concurrent workers cannot both see the driver as missing and
         * register it twice.
         */
        private static synchronized void registerDriverOnce(Driver driver) throws SQLException {
            Enumeration<Driver> drivers = DriverManager.getDrivers();
            while (drivers.hasMoreElements()) {
                Driver registered = drivers.nextElement();
                // Matched by the wrapped driver's class identity, so the same class name loaded by
                // a different loader counts as a different driver and gets its own wrapper.
                if (registered instanceof ZAJdbcDriverWrapper && ((ZAJdbcDriverWrapper) registered).driver.getClass() == driver.getClass()) {
                    return;
                }
            }
            DriverManager.registerDriver(new ZAJdbcDriverWrapper(driver));
        }

        /**
         * Keeps trying until a connection is made, the caller has given up, or a failure cannot be
         * retried. It returns with conn still null when connectionReturned is already set.
         */
        public void getConnectionFromDriver() throws InterruptedException, SQLException {
            while(!connectionReturned.get()) {
                try {
                    conn = DriverManager.getConnection(directJDBCConnection.connUrl,prop);
                    break;
                } catch(Exception ex) {
                    // Only a SocksJDBCConnection can retry; for any other connection the failure
                    // is rethrown at once.
                    if(directJDBCConnection instanceof  SocksJDBCConnection) {
                        String host = ((SocksJDBCConnection) directJDBCConnection).hostName;
                        Exception removedException = SocksProxyAPI.removeFailedEntryForHost(host);
                        // Post-decrement means a count of 2 allows at most three attempts: 2>0
                        // retries, 1>0 retries, 0>0 throws. A retry also needs the exception
                        // SocksProxyAPI removed for the host to be a SocketTimeoutException, and
                        // it follows a 500 ms pause.
                        if ((retryCountOnSocksTimeOut--) > 0 && removedException instanceof SocketTimeoutException) {
                            Thread.sleep(500L);
                            continue;
                        }
                    }
                    throw ex;
                }
            }
        }

    	public Connection getConnection()
    	{
    		return conn;
    	}
    	/**
    	 * Called by the caller after the wait has produced no connection. Claiming the flag marks
    	 * the attempt as abandoned. If the worker already claimed it and stored a connection after
    	 * the caller read null, that connection is closed here.
    	 */
    	public Exception getException()
    	{
            if(!connectionReturned.compareAndSet(false, true) && conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {

                }
            }
    		return exp;

    	}

        /**
         * Called by the worker after each attempt. If the caller already gave up, the new
         * connection is closed; otherwise claiming the flag lets getConnection keep it.
         */
        public void checkDelayedSuccessfulConnection() {
            if(conn != null) {
                if(!connectionReturned.compareAndSet(false, true)) {
                    try {
                        conn.close();
                    } catch (SQLException e) {

                    }
                }
            }
        }
    }
}
