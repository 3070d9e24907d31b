/*
 * Defines the property names read from the pool configuration, their fallback values, and the
 * tables getConnection uses to decide which SQL errors to rethrow. A default is looked up by
 * appending DEFAULT to a property name, so MAX_ACTIVE falls back to MAX_ACTIVE_DEFAULT. DBTYPE_MAP
 * folds vendor names into a family, and that family selects a set in ERROR_CODES or SQL_STATES.
 */
package com.zoho.database.jdbc;

import java.util.HashMap;
import java.util.HashSet;

public interface ZConnectionPoolConstants {

	 String KEY = "KEY";

	 String MAX_POOL_SIZE = "MAX_POOL_SIZE";
	 
	 String POOL_CLEANER_INTERVAL = "POOL_CLEANER_INTERVAL";

	 /**
	  * Lower-case because these two are read from the JDBC Properties, not from the pool JSON.
	  */
	 String USER = "user";

	 String PASSWORD = "password";

	// Pool Properties

	 String MAX_ACTIVE = "MAX_ACTIVE";

	 String MAX_IDLE = "MAX_IDLE";

	 String MIN_IDLE = "MIN_IDLE";

	 String MAX_WAIT = "MAX_WAIT";

	 String TEST_ON_BORROW = "TEST_ON_BORROW";

	 String TEST_ON_RETURN = "TEST_ON_RETURN";

	 String MAX_AGE = "MAX_AGE";

	 String IDLE_TIMEOUT = "IDLE_TIMEOUT";

	 String QUERY_TIMEOUT = "QUERY_TIMEOUT";

	 String CONNECTION_POOL_HANDLER_CLASS = "CONNECTION_POOL_HANDLER_CLASS";

	 String CONNECTION_POOL_HANDLER_ARGS = "CONNECTION_POOL_HANDLER_ARGS";

	 String VALIDATION_QUERY = "VALIDATION_QUERY";

	 String EXTERNAL_SSH_TUNNEL_TIMEOUT = "EXTERNAL_SSH_TUNNEL_TIMEOUT";

	 String DBTYPE = "DBTYPE";

	 String DEFAULT = "_DEFAULT";

	 /**
	  * Values are boxed to the exact type their callers cast to: Integer where optInt is used,
	  * Long where optLong is used. A Long default stored as 30000 instead of 30000L would fail the
	  * cast to long.
	  */
	 HashMap<String, Object> DEFAULT_PROPERTIES = new HashMap<String, Object>() {
		{
			put(MAX_POOL_SIZE + DEFAULT, 25);
			put(POOL_CLEANER_INTERVAL + DEFAULT, 30000L);
			put(MAX_ACTIVE + DEFAULT, 5);
			put(MAX_IDLE + DEFAULT, 5);
			put(MIN_IDLE + DEFAULT, 0);
			put(MAX_WAIT + DEFAULT, 10);
			put(TEST_ON_BORROW + DEFAULT, true);
			put(TEST_ON_RETURN + DEFAULT, true);
			put(MAX_AGE + DEFAULT, 300000L);
			put(IDLE_TIMEOUT + DEFAULT, 60000);
			put(QUERY_TIMEOUT + DEFAULT, 300000);
			put(CONNECTION_POOL_HANDLER_CLASS + DEFAULT, "com.zoho.database.jdbc.ZConnectionPoolHandlerDefault");
			put(CONNECTION_POOL_HANDLER_ARGS + DEFAULT, new Object());
			put(VALIDATION_QUERY + DEFAULT, "SELECT 'VALIDATE'");
			put(EXTERNAL_SSH_TUNNEL_TIMEOUT + DEFAULT, 180000L);
			// A null DBTYPE resolves through DBTYPE_MAP to null, which selects the empty sets
			// registered under the null key below.
			put(DBTYPE + DEFAULT, null);
		}
	};

	 String MYSQL = "MYSQL";

	 String PGSQL = "PGSQL";

	 String SQL_SERVER = "SQL_SERVER";
	 
	 String ORACLE = "ORACLE";
	 
	 String ATHENADB = "ATHENADB";
	 
	 String SNOWFLAKEDB = "SNOWFLAKEDB";
	 
	 String BIGQUERY = "BIGQUERY";

	 /**
	  * Keys are the accepted DBTYPE values; any other value resolves to null.
	  */
	 HashMap<String, String> DBTYPE_MAP = new HashMap<String, String>() {
		{
			put("MYSQL", MYSQL);
			put("MARIADB", MYSQL);
			put("AURORAMYSQL", MYSQL);
			put("MEMSQL", MYSQL);
			put("SINGLESTORE", MYSQL);
			put("POSTGRESQL", PGSQL);
			put("HEROKUPOSTGRESQL", PGSQL);
			put("REDSHIFTDB", PGSQL);
			put("AURORAPGSQL", PGSQL);
			put("YUGABYTE", PGSQL);
			put("GREENPLUM", PGSQL);
			put("SQLSERVER", SQL_SERVER);
			put("AZURESQLDATABASE", SQL_SERVER);
			put("AZURESQLWAREHOUSE", SQL_SERVER);
			put("ORACLE", ORACLE);
			put(ATHENADB,ATHENADB);
			put(SNOWFLAKEDB,SNOWFLAKEDB);
			put(BIGQUERY,BIGQUERY);

		}
	};

	 /**
	  * Vendor error codes that getConnection rethrows instead of logging. PGSQL has no entry
	  * because that family is matched by SQL state.
	  */
	 HashMap<String, HashSet<Integer>> ERROR_CODES = new HashMap<String, HashSet<Integer>>() {
		{
			put(null, new HashSet<>());
			put(MYSQL, new HashSet<Integer>() {
				{
					add(1044);
					add(1045);
					add(1049);
				}
			});
			put(SQL_SERVER, new HashSet<Integer>() {
				{
					add(18456);
					add(4060);
				}
			});
			put(ORACLE, new HashSet<Integer>() {
				{
					add(1017);
					add(12514);
				}
			});
			put("ATHENADB", new HashSet<Integer>() {
				{
					add(100131);
					add(100071);
				}
			});
			put("SNOWFLAKEDB", new HashSet<Integer>() {
				{
					add(200002);
				}
			});
			put("BIGQUERY", new HashSet<Integer>() {
				{
					add(100004);
				}
			});
		}
	};

	 /**
	  * getConnection consults this map only for the PGSQL family.
	  */
	 HashMap<String, HashSet<String>> SQL_STATES = new HashMap<String, HashSet<String>>() {
		{
			put(null, new HashSet<>());
			put(PGSQL, new HashSet<String>() {
				{
					add("28P01");
					add("3D000");
				}
			});
		}
	};
	 
	 /**
	  * Delay in milliseconds before the cleaner's first run.
	  */
	 long POOL_CLEANER_START_DELAY = 10000L;
	 
	 /**
	  * SQL state given to the PoolExhaustedException thrown when a handler refuses creation.
	  */
	 String ZCPE001 = "ZCPE001";
}
