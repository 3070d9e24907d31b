/*
 * Keeps a static registry of pooled data sources keyed by a caller-supplied string, and hands out
 * JDBC connections from them. getConnection reuses a live entry or builds one under the class
 * lock. When building, it asks a pluggable handler whether creation is allowed, and it evicts the
 * least-priority entry once the count reaches the configured maximum. A closed data source whose
 * connections are still checked out moves to a second map. A timer task revisits that map until
 * the active count drops to zero. The shared counter SIZE tracks the live entries, and the first
 * entry starts that timer.
 */
package com.zoho.database.jdbc;

import com.zoho.database.error.ZDBConnectorException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tomcat.jdbc.pool.PoolExhaustedException;
import org.json.JSONObject;

public class ZConnectionPool {

	private static final Logger LOGGER = Logger.getLogger(ZConnectionPool.class.getName());

	/**
	 * Count of entries in DATASOURCES. It is incremented on creation, decremented on removal, and
	 * compared with maxSize to decide eviction.
	 */
	private static final AtomicInteger SIZE = new AtomicInteger(0);

	private static final ZDataSourcesMap DATASOURCES = new ZDataSourcesMap();

	/**
	 * Data sources already closed and taken out of DATASOURCES but still holding active
	 * connections. The pool cleaner drops them once their active count reaches zero.
	 */
	private static final ZDataSourcesMap REMOVED_DATASOURCES = new ZDataSourcesMap();

	private static PoolCleaner cleaner = null;

	private static Timer poolCleanTimer = null;

	/**
	 * Cleaner period in milliseconds. Each createDataSource call overwrites it from the pool
	 * properties (default 30000), but it is only read when the timer is started.
	 */
	private static long poolCleanerInterval = 10000L;

	/**
	 * Every createDataSource call overwrites this, so the latest caller's MAX_POOL_SIZE applies to
	 * all entries. The cleaner also divides by it for its nearly-full check.
	 */
	private static int maxSize = 25;

	ZConnectionPool() {
	}

	/**
	 * Add a new DataSource
	 * 
	 * @param key key to identify DataSource
	 * @param ds  {@link ZDataSource} object to store
	 */

	private static void addDataSource(String key, ZDataSource ds) {
		DATASOURCES.put(key, ds);
	}

	/**
	 * Get {@link ZDataSource} for the key
	 * 
	 * @param key          key to identify DataSource
	 * @param checkRemoved whether to also look among removed DataSources
	 * @return {@link ZDataSource} object
	 */
	static ZDataSource getDataSource(String key, boolean checkRemoved) {
		ZDataSource ds = null;
		// A null key yields null; removed entries are searched only as a fallback when
		// checkRemoved is set.
		if (key != null) {
			ds = DATASOURCES.get(key);
			if (ds == null && checkRemoved) {
				ds = REMOVED_DATASOURCES.get(key);
			}
		}
		return ds;
	}

	/**
	 * removes and closes {@link ZDataSource} present in input key
	 * 
	 * @param key                    key to identify the dataSource
	 * @param closeActiveConnections param to decide whether to close active clients or not
	 */

	public static void removeAndCloseDataSource(String key, boolean closeActiveConnections) {
		ZDataSource ds = removeAndGetDataSource(key, closeActiveConnections);
		// A null result means nothing was removed, either because the key was absent or because a
		// held data source was kept. Closing is skipped in that case.
		if (ds != null) {
			closePool(ds, closeActiveConnections);
			// With the pool reference cleared, the cleaner skips this data source if it is still
			// reachable from a map.
			ds.pool = null;
		}
	}

	/**
	 * remove {@link ZDataSource} for the given key
	 * 
	 * @param key key to identify the dataSource
	 * @return {@link ZDataSource}, or null if it is on hold and active connections are kept
	 */

	private static synchronized ZDataSource removeAndGetDataSource(String key, boolean closeActiveConnections) {
		// Looks in both maps, so a key that already moved to REMOVED_DATASOURCES is found here and
		// dropped from that map in the else branch.
		ZDataSource ds = getDataSource(key, true);
		if (ds != null) {
			if (!ds.isClosed()) {
				// The write lock excludes getOrCreateDataSource, which holds the read lock while
				// it marks the data source held and checks whether it is closed.
				ds.lockWrite();
				try {
					// A held data source is removed only when its active connections are to be
					// closed anyway; otherwise removal is refused by returning null.
					if (!ds.isOnHold() || closeActiveConnections) {
						DATASOURCES.remove(key);
						SIZE.decrementAndGet();
						ds.close();
						ds.unlockWrite();
					} else {
						ds.unlockWrite();
						return null;
					}
				} catch (Exception e) {
					ds.unlockWrite();
				}
			} else {
				REMOVED_DATASOURCES.remove(key);
			}
		}
		// Reached on every path, including a null key, so the timer starts whenever entries exist
		// and none is running.
		checkPoolCleaner();
		return ds;
	}

	/**
	 * Closes the underlying pool and notifies the handler. It then parks the data source in
	 * REMOVED_DATASOURCES under the pool's name, or releases its SSH tunnel. Finally it tells an
	 * SSH tunneled connection that it closed, if any connection was ever created.
	 */
	private static void closePool(ZDataSource ds, boolean closeActiveConnections) {
		ZConnectionPoolWrapper pool = (ZConnectionPoolWrapper) ds.getPool();
		pool.close(closeActiveConnections);
		ds.getPoolHandler().poolCleared();
		dataSourceRemoved(pool.getName(), ds);
		connectionClosed(ds);
	}

	private static void freePoolSpace(String key) {
		// Removal is not forced: if the chosen data source is on hold it stays, and the caller's
		// creation still proceeds.
		removeAndCloseDataSource(key, false);
		LOGGER.log(Level.FINE, "CP:Removed DataSources For Key:{0} to free space", new Object[] { key });
	}

	private static void connectionClosed(ZDataSource ds) {
		DBConnection conn = ds.getDbConnection();
		if (conn instanceof SSHTunneledConnection) {
			if (ds.getCreatedCount() != 0) {
				conn.connectionClosed();
			}
		}
	}

	private static void dataSourceRemoved(String key, ZDataSource ds) {
		// While connections are still checked out, the data source is kept for the cleaner.
		// Otherwise an SSH tunnel, if any, is marked as no longer used by a pool.
		if (ds.getActive() != 0) {
			REMOVED_DATASOURCES.put(key, ds);
			LOGGER.log(Level.FINE, "CP:Added to Removed DataSources For Key:{0}", new Object[] { key });
		} else {
			LOGGER.log(Level.FINE, "CP:Removed DataSources For Key:{0}", new Object[] { key });
			DBConnection dbConn = ds.getDbConnection();
			if (dbConn instanceof SSHTunneledConnection) {
				((SSHTunneledConnection) dbConn).setIsTunnelUsedForConnectionPool(false);
			}
		}
	}

	/**
	 * Closes and removes dataSources present in the dataSource map. And also
	 * closes the {@link ZDataSource} pool
	 */

	public static void removeAll() {
		// Forces closure of every data source, held ones included, because closeActiveConnections
		// is true.
		for (String key : DATASOURCES.keySet()) {
			removeAndCloseDataSource(key, true);
		}
	}

	static void checkPoolCleaner() {
		if (poolCleanTimer == null && SIZE.get() != 0) {
			startPoolCleaner();
		}
	}

	/**
	 * Starts pool cleaner by scheduling thread after {@code POOL_CLEANER_START_DELAY} 
	 * for every {@code poolCleanerInterval}
	 */

	public static void startPoolCleaner() {
		// The first run comes after POOL_CLEANER_START_DELAY (10000 ms). Later runs come every
		// poolCleanerInterval, using the value current at this call.
		poolCleanTimer = new Timer();
		cleaner = new PoolCleaner();
		poolCleanTimer.schedule(cleaner, ZConnectionPoolConstants.POOL_CLEANER_START_DELAY, poolCleanerInterval);
	}

	/**
	 * Stops pool Cleaner
	 */

	public static void stopPoolCleaner() {
		poolCleanTimer.cancel();
		cleaner = null;
		poolCleanTimer = null;
	}

	static ZConnectionPoolHandler getHandler(String className, Object args) throws Exception {
		// Instantiates the handler reflectively through a public constructor taking a single
		// Object, so any handler class must declare one.
		return (ZConnectionPoolHandler) Class.forName(className).getConstructor(Object.class).newInstance(args);
	}

	private static void setDataSourceProperties(ZDataSource ds, String className, String connUrl, String key,
			Properties prop, JSONObject conPoolProperties) {
		// Each pool setting is read from conPoolProperties, falling back to the matching name plus
		// DEFAULT entry in DEFAULT_PROPERTIES. For example, a missing MAX_ACTIVE gives 5. User and
		// password come from prop instead.
		ds.setUrl(connUrl);
		ds.setUsername(prop.getProperty(ZConnectionPoolConstants.USER));
		ds.setPassword(prop.getProperty(ZConnectionPoolConstants.PASSWORD));
		ds.setName(key);
		ds.setCreatedTime(System.currentTimeMillis());
		ds.setMaxActive(conPoolProperties.optInt(ZConnectionPoolConstants.MAX_ACTIVE,
				(int) ZConnectionPoolConstants.DEFAULT_PROPERTIES.get(ZConnectionPoolConstants.MAX_ACTIVE
						+ ZConnectionPoolConstants.DEFAULT)));
		ds.setMaxIdle(conPoolProperties.optInt(ZConnectionPoolConstants.MAX_IDLE,
				(int) ZConnectionPoolConstants.DEFAULT_PROPERTIES.get(ZConnectionPoolConstants.MAX_IDLE
						+ ZConnectionPoolConstants.DEFAULT)));
		ds.setMinIdle(conPoolProperties.optInt(ZConnectionPoolConstants.MIN_IDLE,
				(int) ZConnectionPoolConstants.DEFAULT_PROPERTIES.get(ZConnectionPoolConstants.MIN_IDLE
						+ ZConnectionPoolConstants.DEFAULT)));
		ds.setMaxWait(conPoolProperties.optInt(ZConnectionPoolConstants.MAX_WAIT,
				(int) ZConnectionPoolConstants.DEFAULT_PROPERTIES.get(ZConnectionPoolConstants.MAX_WAIT
						+ ZConnectionPoolConstants.DEFAULT)));
		ds.setTestOnBorrow(conPoolProperties.optBoolean(ZConnectionPoolConstants.TEST_ON_BORROW,
				(boolean) ZConnectionPoolConstants.DEFAULT_PROPERTIES.get(ZConnectionPoolConstants.TEST_ON_BORROW
						+ ZConnectionPoolConstants.DEFAULT)));
		ds.setTestOnReturn(conPoolProperties.optBoolean(ZConnectionPoolConstants.TEST_ON_RETURN,
				(boolean) ZConnectionPoolConstants.DEFAULT_PROPERTIES.get(ZConnectionPoolConstants.TEST_ON_RETURN
						+ ZConnectionPoolConstants.DEFAULT)));
		ds.setMaxAge(conPoolProperties.optLong(ZConnectionPoolConstants.MAX_AGE,
				(long) ZConnectionPoolConstants.DEFAULT_PROPERTIES
						.get(ZConnectionPoolConstants.MAX_AGE + ZConnectionPoolConstants.DEFAULT)));
		// IDLE_TIMEOUT feeds the minimum evictable idle time, and QUERY_TIMEOUT feeds the
		// abandoned-connection timeout.
		ds.setMinEvictableIdleTimeMillis(conPoolProperties.optInt(ZConnectionPoolConstants.IDLE_TIMEOUT,
				(int) ZConnectionPoolConstants.DEFAULT_PROPERTIES.get(ZConnectionPoolConstants.IDLE_TIMEOUT
						+ ZConnectionPoolConstants.DEFAULT)));
		ds.setRemoveAbandonedTimeout(conPoolProperties.optInt(ZConnectionPoolConstants.QUERY_TIMEOUT,
				(int) ZConnectionPoolConstants.DEFAULT_PROPERTIES.get(ZConnectionPoolConstants.QUERY_TIMEOUT
						+ ZConnectionPoolConstants.DEFAULT)));
		ds.setDriverClassName(className);
		ds.setDbProperties(prop);
		ds.setValidationQuery(conPoolProperties.optString(ZConnectionPoolConstants.VALIDATION_QUERY,
				(String) ZConnectionPoolConstants.DEFAULT_PROPERTIES.get(ZConnectionPoolConstants.VALIDATION_QUERY
						+ ZConnectionPoolConstants.DEFAULT)));
		/*--------Fixed settings, not taken from the pool properties------*/
		ds.setTimeBetweenEvictionRunsMillis(0);
		ds.setInitialSize(0);
		ds.setRemoveAbandoned(false);
		ds.setTestWhileIdle(false);
	}

	private static synchronized ZDataSource createDataSource(Properties prop, String className,
			JSONObject conPoolProperties, DirectJDBCConnection dbConn) throws Exception {
		String key = conPoolProperties.getString(ZConnectionPoolConstants.KEY);
		// Rechecked under the class lock because another thread may have created the same key
		// after getOrCreateDataSource looked. The existing entry is held and returned unchanged.
		ZDataSource ds = getDataSource(key, false);
		if (ds != null) {
			ds.hold();
			return ds;
		}
		Object poolHandlerArgs = conPoolProperties.opt(ZConnectionPoolConstants.CONNECTION_POOL_HANDLER_ARGS);
		ZConnectionPoolHandler cpHandler = getHandler(
				conPoolProperties.optString(ZConnectionPoolConstants.CONNECTION_POOL_HANDLER_CLASS,
						(String) ZConnectionPoolConstants.DEFAULT_PROPERTIES
								.get(ZConnectionPoolConstants.CONNECTION_POOL_HANDLER_CLASS
										+ ZConnectionPoolConstants.DEFAULT)),
				poolHandlerArgs != null ? poolHandlerArgs
						: ZConnectionPoolConstants.DEFAULT_PROPERTIES.get(
								ZConnectionPoolConstants.CONNECTION_POOL_HANDLER_ARGS + ZConnectionPoolConstants.DEFAULT));
		// The handler can veto creation. The resulting PoolExhaustedException carries SQL state
		// ZCPE001 and error code 0, so getConnection logs it at FINE and returns null.
		if (!cpHandler.canCreateNewConnection(true)) {
			throw new PoolExhaustedException("New Connection Restricted From Handler", ZConnectionPoolConstants.ZCPE001);
		}
		maxSize = conPoolProperties.optInt(ZConnectionPoolConstants.MAX_POOL_SIZE,
				(int) ZConnectionPoolConstants.DEFAULT_PROPERTIES
						.get(ZConnectionPoolConstants.MAX_POOL_SIZE + ZConnectionPoolConstants.DEFAULT));
		poolCleanerInterval = conPoolProperties.optLong(ZConnectionPoolConstants.POOL_CLEANER_INTERVAL,
				(long) ZConnectionPoolConstants.DEFAULT_PROPERTIES
						.get(ZConnectionPoolConstants.POOL_CLEANER_INTERVAL + ZConnectionPoolConstants.DEFAULT));

		// Once the count has reached maxSize, one entry chosen with the priority comparator is
		// evicted first. With the default 25, creating the 26th key triggers this.
		if (SIZE.get() >= maxSize) {
			LOGGER.log(Level.SEVERE, "CP:MAX POOL SIZE REACHED");
			freePoolSpace(DATASOURCES.sortAndGetLeastPriorityDataSource(new DataSourcePriorityComparator()));
		}
		LOGGER.log(Level.FINE, "CP:Creating New DataSource For Key:{0}", new Object[] { key });
		ds = new ZDataSource();
		setDataSourceProperties(ds, className, dbConn.connUrl, key, prop, conPoolProperties);
		ds.setPoolHandler(cpHandler);
		// Marks the tunnel as used by a pool, so that dataSourceRemoved can clear the flag later.
		if (dbConn instanceof SSHTunneledConnection) {
			((SSHTunneledConnection) dbConn).setIsTunnelUsedForConnectionPool(true);
		}
		ds.getPoolHandler().poolCreated();
		ds.setDBConnection(dbConn);
		// The hold lasts until getConnection calls unhold, so a non-forced removal in between
		// leaves this data source in place.
		ds.hold();
		addDataSource(key, ds);
		SIZE.incrementAndGet();
		checkPoolCleaner();
		return ds;
	}

	private static ZDataSource getOrCreateDataSource(Properties prop, String className,
			JSONObject conPoolProperties, DirectJDBCConnection dbConn) throws Exception {
		String key = conPoolProperties.getString(ZConnectionPoolConstants.KEY);
		// Fast path taken without the class lock; createDataSource repeats the lookup under the
		// lock.
		ZDataSource ds = getDataSource(key, false);
		if (ds != null) {
			LOGGER.log(Level.FINE, "CP:From Existing DataSource For Key:{0}", new Object[] { key });
			// The hold is taken under the read lock. Removal, which needs the write lock, either
			// finishes first and leaves the entry closed, or sees the hold and refuses.
			ds.lockRead();
			ds.hold();
			if (!ds.isClosed()) {
				ds.unlockRead();
				return ds;
			} else {
				// A closed entry is released, and a fresh data source is built under the class
				// lock.
				ds.unhold();
				ds.unlockRead();
			}
		}
		return createDataSource(prop, className, conPoolProperties, dbConn);
	}

	/**
	 * Gets connection from the DataSource, if DataSource not available will create
	 * 
	 * @param prop              Properties
	 * @param className         driver class name
	 * @param conPoolProperties connection pool properties
	 * @param dbConn            connection the pool is created for
	 * @return connection to the database, or null if none could be taken from the pool
	 */

	public static Connection getConnection(Properties prop, String className, JSONObject conPoolProperties,
			DirectJDBCConnection dbConn) throws Exception {
		Connection dsConn = null;
		ZDataSource ds = null;
		try {
			// The data source comes back already held; the success path releases the hold only
			// after borrowing a connection.
			ds = getOrCreateDataSource(prop, className, conPoolProperties, dbConn);
			// If the handler rejects the existing data source, it is removed by force and null is
			// returned, so the caller can connect another way.
			if (ds.getPoolHandler().isExistingDataSourceValid(ds)) {
				dsConn = ds.getConnection();
				ds.resetLastAccessedTime();
				ds.unhold();
				return dsConn;
			} else {
				removeAndCloseDataSource(conPoolProperties.getString(ZConnectionPoolConstants.KEY), true);
				LOGGER.log(Level.FINE, "CP: Removed Modified DataSource");
				dbConn.opsBeforeNewConnection(null);
				return null;
			}
		} catch (Exception getConnectionException) {
			if (ds != null) {
				ds.unhold();
			}
			if (dsConn != null) {
				try {
					dsConn.close();
				} catch (SQLException ignored) {
				}
			}
			// Connector exceptions always propagate. SQL exceptions propagate only when their code
			// or state is listed for the resolved database type. Anything else is logged and
			// turned into a null return.
			if (getConnectionException instanceof ZDBConnectorException) {
				throw ((ZDBConnectorException) getConnectionException);
			} else if (getConnectionException instanceof SQLException) {
				int errorCode = ((SQLException) getConnectionException).getErrorCode();
				String dbType = conPoolProperties.optString(ZConnectionPoolConstants.DBTYPE,
						(String) ZConnectionPoolConstants.DEFAULT_PROPERTIES
								.get(ZConnectionPoolConstants.DBTYPE + ZConnectionPoolConstants.DEFAULT));
				// PostgreSQL-family types are matched by SQL state, the rest by vendor error code.
				// A missing or unknown DBTYPE resolves to null, whose sets are empty. For example,
				// DBTYPE MARIADB maps to MYSQL, and error code 1045 is in that set, so it is
				// rethrown.
				if (ZConnectionPoolConstants.PGSQL.equals(ZConnectionPoolConstants.DBTYPE_MAP.get(dbType))) {
					String sqlState = ((SQLException) getConnectionException).getSQLState();
					if (ZConnectionPoolConstants.SQL_STATES
							.get(ZConnectionPoolConstants.DBTYPE_MAP.get(dbType)).contains(sqlState)) {
						throw ((SQLException) getConnectionException);
					}
				} else {
					if (errorCode != 0 && ZConnectionPoolConstants.ERROR_CODES
							.get(ZConnectionPoolConstants.DBTYPE_MAP.get(dbType)).contains(errorCode)) {
						throw ((SQLException) getConnectionException);
					}
				}

			}
			// Pool exhaustion, including the handler veto, is expected and logged quietly.
			if (getConnectionException instanceof PoolExhaustedException) {
				LOGGER.log(Level.FINE, "CP: Exception in Connection Pool", getConnectionException);
			} else {
				LOGGER.log(Level.SEVERE, "CP: Exception in Connection Pool", getConnectionException);
			}
			dbConn.opsBeforeNewConnection(null);
			return null;
		}
	}

	/**
	 * Timer task that runs each live pool's own cleaner, finishes off removed data sources with no
	 * active connections, and re-sorts the live map when it is nearly full.
	 */
	static class PoolCleaner extends TimerTask {

		@Override
		public void run() {
			try {
				LOGGER.log(Level.FINE, "CP: Started Thread:__PoolSize__{0}",
						new Object[] { DATASOURCES.size() });
				// Keys are copied to arrays first, because removeAndCloseDataSource changes
				// REMOVED_DATASOURCES during the second loop.
				String[] keys = new String[DATASOURCES.size()];
				DATASOURCES.keySet().toArray(keys);
				for (String key : keys) {
					ZDataSource ds = DATASOURCES.get(key);
					ZConnectionPoolWrapper pool;
					// The pool is read once into a local, because a concurrent removal may set the
					// field to null.
					if (ds != null && (pool = ds.pool) != null) {
						pool.runCleaner();
					}
				}
				keys = new String[REMOVED_DATASOURCES.size()];
				REMOVED_DATASOURCES.keySet().toArray(keys);
				for (String key : keys) {
					ZDataSource ds = REMOVED_DATASOURCES.get(key);
					if (ds != null && ds.getActive() == 0) {
						// removeAndGetDataSource sees it closed and drops it from
						// REMOVED_DATASOURCES. With no active connections, dataSourceRemoved then
						// releases any SSH tunnel instead of re-adding the entry.
						removeAndCloseDataSource(key, false);
					}
				}
				// Uses integer division: with maxSize 25, SIZE 23 gives 230 / 25 = 9, so sorting
				// begins at 23 entries, while 22 gives 8.
				if (SIZE.get() * 10 / maxSize >= 9) {
					DATASOURCES.sort(new DataSourcePriorityComparator());
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "CP:Exception in Pool Cleaner:", e);
			}
		}

	}

	/**
	 * Orders keys by their live data sources through a chain of tie-breakers: idle average, last
	 * access time, pool size, then creation time. Each step passes to the next only when it
	 * returns no decision.
	 */
	protected static class DataSourcePriorityComparator implements Comparator<String> {

		public int checkPriority(ZDataSource d1, ZDataSource d2) {
			return checkIdleAverage(d1, d2);
		}

		public boolean checkForNewDS(ZDataSource ds, long idleAverage) {
			return (idleAverage != 0) ? true
					: (ds.getActive() == 0
							&& (System.currentTimeMillis() - ds.getLastAccessedTime()) < idleAverage);
		}

		public int checkIdleAverage(ZDataSource d1, ZDataSource d2) {
			long idleAverage1 = d1.idleAverage.get();
			long idleAverage2 = d2.idleAverage.get();
			// For example, idle averages 100 and 500 give 1, because checkForNewDS returns true
			// for any non-zero average passed to it, so d1 compares as greater.
			return (idleAverage1 < idleAverage2 && checkForNewDS(d1, idleAverage2)) ? 1
					: (idleAverage2 < idleAverage1 && checkForNewDS(d2, idleAverage1)) ? -1
							: checkLastAccessTime(d1, d2);
		}

		public int checkLastAccessTime(ZDataSource d1, ZDataSource d2) {
			// The more recently accessed data source compares as greater; equal times fall through
			// to pool size.
			return d1.getLastAccessedTime() > d2.getLastAccessedTime() ? 1
					: d2.getLastAccessedTime() > d1.getLastAccessedTime() ? -1 : checkPoolSize(d1, d2);
		}

		public int checkPoolSize(ZDataSource d1, ZDataSource d2) {
			return d1.getConnectionPoolSize() > d2.getConnectionPoolSize() ? 1
					: d2.getConnectionPoolSize() > d1.getConnectionPoolSize() ? -1 : checkCreatedTime(d1, d2);
		}

		public int checkCreatedTime(ZDataSource d1, ZDataSource d2) {
			// Here the older creation time compares as greater, the opposite direction from the
			// earlier checks.
			return (d1.getCreatedTime() < d2.getCreatedTime() ? 1
					: (d2.getCreatedTime() < d1.getCreatedTime() ? -1 : 0));
		}

		@Override
		public int compare(String k1, String k2) {
			// Keys are looked up in DATASOURCES on every comparison, so both must be live keys.
			ZDataSource d1 = DATASOURCES.get(k1);
			ZDataSource d2 = DATASOURCES.get(k2);
			return checkPriority(d1, d2);

		}
	}

}
