/*
 * Extends Tomcat's JDBC ConnectionPool so that each connection built through createConnection is
 * first approved by a ZConnectionPoolHandler and prepared by the owning ZDataSource's
 * DBConnection, and the handler is told of creations, creation failures and releases. Counted
 * creation failures raise a private counter that is subtracted from the reported pool size, and
 * they also raise the parent's maxActive by one. runCleaner runs the pool's maintenance passes and
 * then checkDataSource. That method asks ZConnectionPool to remove this data source when the
 * handler rejects it, when the adjusted size reaches zero, or when an external SSH tunnel has
 * outlived its timeout with nothing checked out.
 */
package com.zoho.database.jdbc;

import com.zoho.database.error.ZDBConnectorException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tomcat.jdbc.pool.ConnectionPool;
import org.apache.tomcat.jdbc.pool.PoolConfiguration;
import org.apache.tomcat.jdbc.pool.PoolExhaustedException;
import org.apache.tomcat.jdbc.pool.PooledConnection;

/**
 * Pool instance for {@link ZDataSource}, this is a wrapper class for having
 * customized configuration on pool
 * {@link org.apache.tomcat.jdbc.pool.ConnectionPool}
 * 
 *
 */
public class ZConnectionPoolWrapper extends ConnectionPool {
	private static final Logger LOGGER = Logger.getLogger(ZConnectionPoolWrapper.class.getName());
	private final ZDataSource parent;
	/**
	 * Count of creation attempts that failed with PoolExhaustedException or ZDBConnectorException;
	 * it is only ever incremented, and getPoolSize subtracts it.
	 */
	private volatile int decrementOnCreateException=0;

	public ZConnectionPoolWrapper(PoolConfiguration prop, ZDataSource parent) throws SQLException {
		super(prop);
		this.parent = parent;

	}

	int getPoolSize() {
		// Example: getSize() of 5 after two counted creation failures reports 3; a result of zero
		// triggers removal in checkDataSource and returnConnection.
		return (getSize() - decrementOnCreateException);
	}

	synchronized void incrPropsOnCreateException() {
		decrementOnCreateException = decrementOnCreateException + 1;
		// The counter bump and the parent's maxActive increase happen together under this
		// wrapper's monitor.
		parent.setMaxActive(parent.getMaxActive() + 1); 
	}

	/**
	 * Null when the parent's connection is not an SSH tunnel.
	 */
	SSHTunneledConnection getSshTunneledConnection() {
		return parent.getDbConnection() instanceof SSHTunneledConnection
				? ((SSHTunneledConnection) parent.getDbConnection())
				: null;
	}

	ZConnectionPoolHandler getPoolHandler() {
		return parent.getPoolHandler();
	}

	boolean isExternalSSHTunnelTimedOut() {
		SSHTunneledConnection sshConn = getSshTunneledConnection();

		// True only for an external tunnel whose age, measured from the time stamped in
		// ZDataSource.setDBConnection, exceeds its configured timeout.
		return sshConn != null && sshConn.getIsExternalSSHTunnel() && ((System.currentTimeMillis() - sshConn.getCreatedTime()) > sshConn.getExternalSSHTunnelTimeout());
	}

	@Override
	protected void close(boolean closeActiveConnections) {
		super.close(closeActiveConnections);
	}

	private void checkDataSource() {
		LOGGER.log(Level.FINE, "CP: Idle:{0},Active:{1},Size:{2},Decrement:{3}", new Object[] { getIdle(), getActive(), getSize(), decrementOnCreateException });
		try {

			ZConnectionPoolHandler poolHandler = getPoolHandler();

			// A data source the handler no longer accepts is removed with true; the size and
			// tunnel case below passes false.
			if (!poolHandler.isExistingDataSourceValid(parent)) {
				ZConnectionPool.removeAndCloseDataSource(getName(), true);
			}
			else if (getPoolSize() == 0 || (isExternalSSHTunnelTimedOut() && getActive() == 0)) {
				// An expired external tunnel is removed only once no connection is checked out.
				ZConnectionPool.removeAndCloseDataSource(getName(), false);
			}

		}
		catch (Exception e) {
			// Failures are only logged, so runCleaner continues after a failed removal.
			LOGGER.log(Level.SEVERE, "CP: Exception in removing DataSource", e);
		}
	}

	@Override
	public Connection getConnection() throws SQLException {
		Connection conn = super.getConnection();
		LOGGER.log(Level.FINE, "CP:Borrwed Connection:{0}", new Object[] { getName() });
		return conn;
	}

	@Override
	protected PooledConnection createConnection(long now, PooledConnection notUsed, String username, String password)
			throws SQLException {
		boolean canCreateNewConnection = false;

		try {

			// Permission is asked first; a refusal becomes a PoolExhaustedException handled by the
			// catch below like any other failure.
			canCreateNewConnection = getPoolHandler().canCreateNewConnection(false);

			if (!canCreateNewConnection) {
				throw new PoolExhaustedException("New Connection Restricted From Handler", "ZCPE001");
			}

			LOGGER.log(Level.FINE, "CP: Ops before super Create Request {0}", new Object[] { getName() });

			parent.opsBeforeNewConnection();
		}
		catch (Exception createException) {
			// The handler is told of a failure only if it had granted the request, so a refusal is
			// not reported back to it.
			if (canCreateNewConnection) {
				getPoolHandler().exceptionOnConnectionCreation();
			}

			// Only refusals and ZDBConnectorException count toward the size adjustment; other
			// exceptions are rethrown uncounted.
			if (createException instanceof PoolExhaustedException || createException instanceof ZDBConnectorException) {
				incrPropsOnCreateException();
			}

			throw createException;
		}

		LOGGER.log(Level.FINE, "CP: Super Connection Create Request {0}", new Object[] { getName() });

		// Exceptions from the driver here fall outside the try, so they neither notify the handler
		// nor bump the counter.
		PooledConnection conn = super.createConnection(now, notUsed, username, password); // connection creation should
																							// be done after
																							// establishing ssh tunnel
		getPoolHandler().connectionCreated();

		LOGGER.log(Level.FINE, "CP:Connection Created:{0}", new Object[] { getName() });

		return conn;
	}

	@Override
	protected void returnConnection(PooledConnection con) {
		super.returnConnection(con);

		// Checked after the return, so a pool whose adjusted size is zero is torn down at once
		// rather than at the next runCleaner.
		if (getPoolSize() == 0) {
			ZConnectionPool.removeAndCloseDataSource(getName(), false);
		}

		LOGGER.log(Level.FINE, "CP: Connection Returned:{0}", new Object[] { getName() });
	}

	@Override
	protected void release(PooledConnection con) {
		LOGGER.log(Level.FINE, "CP: Connection Released:{0}", new Object[] { getName() }); 
		super.release(con);
		
		// The handler is told only for connections with a nonzero timestamp.
		if (con.getTimestamp() != 0)
		{
			getPoolHandler().connectionReleased();
		}
	}

	/**
	 * Pool maintenance: checks abandoned and idle connections, tests idle
	 * connections and validates the datasource
	 */
	public void runCleaner() 
	{
		// A closed pool gets no maintenance.
		if (!isClosed()) {
			try {
				if (getPoolProperties().isRemoveAbandoned() || getPoolProperties().getSuspectTimeout() > 0) {
					checkAbandoned();
				}

				// Idle connections are trimmed only while more than minIdle are idle.
				if (getPoolProperties().getMinIdle() < getIdle()) {
					checkIdle();
				}

				// With testWhileIdle set, testAllIdle runs with false; otherwise it runs with
				// true, and only when maxAge is positive.
				if (getPoolProperties().isTestWhileIdle()) {
					testAllIdle(false);
				}
				else if (getPoolProperties().getMaxAge() > 0) {
					testAllIdle(true);
				}

				checkDataSource();
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE, "CP: Exception in Pool maintainer", e);
			}
		}
	}
}
