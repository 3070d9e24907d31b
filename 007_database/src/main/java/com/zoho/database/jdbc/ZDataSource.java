/*
 * Tomcat DataSource whose pool is a ZConnectionPoolWrapper, built lazily on the first createPool
 * call. It carries the state that wrapper reads: the DBConnection, the ZConnectionPoolHandler, a
 * hold counter, a fair read/write lock and access timing. setDBConnection stamps external SSH
 * tunnels with a creation time, which the wrapper compares against the tunnel timeout.
 */
package com.zoho.database.jdbc;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.LongBinaryOperator;

import org.apache.tomcat.jdbc.pool.ConnectionPool;
import org.apache.tomcat.jdbc.pool.DataSource;

/**
 * Pooling datasource backed by {@link ZConnectionPoolWrapper}
 * 
 *
 */
public class ZDataSource extends DataSource {
	/**
	 * Number of outstanding hold calls; isOnHold is true while it is nonzero.
	 */
	private final AtomicInteger holds = new AtomicInteger(0);
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
	/**
	 * Volatile so the unlocked check in createPool sees a pool published by pCreatePool.
	 */
	protected volatile ZConnectionPoolWrapper pool = null;

	/**
	 * Sample count and running mean of the intervals between resetLastAccessedTime calls.
	 */
	protected AtomicInteger idleEntryCount = new AtomicInteger(0);
	protected AtomicLong idleAverage = new AtomicLong(0);
	private ZConnectionPoolHandler poolHandler;
	private DBConnection dbConnection = null;
	private long createdTime;
	private long lastAccessedTime = System.currentTimeMillis();

	private boolean isClosed = false;

	public long getLastAccessedTime() {
		return lastAccessedTime;
	}

	synchronized void resetLastAccessedTime() {
		// A zero time only records the current time and adds no sample.
		if (lastAccessedTime == 0) {
			lastAccessedTime = System.currentTimeMillis();
		}
		else {
			long accessedTime = System.currentTimeMillis();
			// running average of the time between accesses
			LongBinaryOperator averageCalculator = (currentValue, givenValue) -> currentValue
					+ ((givenValue - currentValue) / idleEntryCount.incrementAndGet());
			// Mean update avg += (interval - avg) / n with integer division: intervals 100 then
			// 200 give 100, then 100 + 100/2 = 150.
			idleAverage.accumulateAndGet(accessedTime - lastAccessedTime, averageCalculator);
			lastAccessedTime = accessedTime;
		}
	}

	public long getCreatedTime() {
		return createdTime;
	}

	void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public boolean isClosed() {
		return isClosed;
	}

	public void close() {
		isClosed = true;
	}

	void lockRead() {
		lock.readLock().lock();
	}

	void unlockRead() {
		lock.readLock().unlock();
	}

	void lockWrite() {
		lock.writeLock().lock();
	}

	void unlockWrite() {
		lock.writeLock().unlock();
	}

	void hold() {
		holds.incrementAndGet();
	}

	void unhold() {
		holds.decrementAndGet();
	}

	public boolean isOnHold() {
		return holds.get() != 0;
	}

	DBConnection getDbConnection() {
		return dbConnection;
	}

	synchronized void opsBeforeNewConnection() {
		// Synchronized on the data source, so preparation for new connections runs one at a time;
		// setDBConnection must have been called first.
		getDbConnection().opsBeforeNewConnection(this);
	}

	void setDBConnection(DirectJDBCConnection conn) {
		if (conn instanceof SSHTunneledConnection) {
			SSHTunneledConnection sshConn = (SSHTunneledConnection) conn;

			if (sshConn.getIsExternalSSHTunnel()) {
				// This stamp is what ZConnectionPoolWrapper.isExternalSSHTunnelTimedOut uses to
				// measure the tunnel's age.
				sshConn.setCreatedTime(System.currentTimeMillis());
			}
		}
		this.dbConnection = conn;
	}

	ZConnectionPoolHandler getPoolHandler() {
		return poolHandler;
	}

	void setPoolHandler(ZConnectionPoolHandler poolHandler) {
		this.poolHandler = poolHandler;
	}

	public int getConnectionPoolSize() {
		// Zero before the pool exists; otherwise the wrapper's size minus counted creation
		// failures.
		return ((pool != null) ? pool.getPoolSize() : 0);
	}

	/*
	 * Returns the connection pool of this data source, creating it on first use.
	 */
	public ConnectionPool createPool() throws SQLException {
		// Fast path without locking; only a null pool enters the synchronized creator.
		return(pool != null ? pool : pCreatePool());
	}

	/*
	 * Synchronized method to create the connection pool
	 */
	private synchronized ConnectionPool pCreatePool() throws SQLException {
		// Rechecked under the lock so concurrent first callers build only one wrapper.
		if (pool == null) {
			pool = new ZConnectionPoolWrapper(poolProperties, this);
		}
		return(pool);
	}
}
