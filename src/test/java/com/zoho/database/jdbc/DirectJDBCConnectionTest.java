package com.zoho.database.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.database.error.ZDBConnectorError;
import com.zoho.database.error.ZDBConnectorException;

import java.net.ServerSocket;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** DirectJDBCConnection and the pool against the MariaDB and PostgreSQL servers of this machine (host: -Ddb.host, default localhost). */
class DirectJDBCConnectionTest {

	static final String HOST = System.getProperty("db.host", "localhost");
	static final String MARIADB_URL = "jdbc:mariadb://" + HOST + ":3306/test";
	static final String PGSQL_URL = "jdbc:postgresql://" + HOST + ":5432/test";

	static Properties user(String user, String password) {
		Properties p = new Properties();
		p.setProperty("user", user);
		p.setProperty("password", password);
		return p;
	}

	static List<String> readRows(DBConnection conn) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("SELECT n, CONCAT('r', n) FROM (SELECT 1 AS n UNION ALL SELECT 2) t ORDER BY n")) {
			while (rs.next()) {
				rows.add(rs.getInt(1) + ":" + rs.getString(2));
			}
		}
		return rows;
	}

	@Test
	void directConnectionQueriesMariaDBAndPostgreSQL() throws Exception {
		DBConnection maria = new DirectJDBCConnection("org.mariadb.jdbc.Driver", MARIADB_URL, user("root", ""), 10).getConnection();
		DBConnection pg = new DirectJDBCConnection("org.postgresql.Driver", PGSQL_URL, user("postgres", ""), 10).getConnection();
		try {
			assertEquals(List.of("1:r1", "2:r2"), readRows(maria));
			assertEquals(List.of("1:r1", "2:r2"), readRows(pg));
			assertTrue(maria.getMetaData().getDatabaseProductVersion().contains("MariaDB"));
		} finally {
			maria.close();
			pg.close();
		}
		assertTrue(maria.isClosed() && pg.isClosed());
	}

	@Test
	void pooledConnectionsAreReusedPerKey() throws Exception {
		JSONObject poolProps = new JSONObject().put("KEY", "pg-pool-test").put("DBTYPE", "POSTGRESQL").put("VALIDATION_QUERY", "SELECT 1");
		try {
			DirectJDBCConnection first = new DirectJDBCConnection("org.postgresql.Driver", PGSQL_URL, user("postgres", ""), 10, true, poolProps);
			first.getConnection();
			ZDataSource ds = ZConnectionPool.getDataSource("pg-pool-test", false);
			assertNotNull(ds, "the connection did not come from the pool");
			assertSame(first, ds.getDbConnection());
			assertEquals(List.of("1:r1", "2:r2"), readRows(first));
			first.close();

			DirectJDBCConnection second = new DirectJDBCConnection("org.postgresql.Driver", PGSQL_URL, user("postgres", ""), 10, true, poolProps);
			second.getConnection();
			assertSame(ds, ZConnectionPool.getDataSource("pg-pool-test", false));
			assertEquals(1, ds.getConnectionPoolSize());
			assertEquals(1, ds.getActive());
			second.close();
			assertEquals(0, ds.getActive());
		} finally {
			ZConnectionPool.removeAndCloseDataSource("pg-pool-test", true);
		}
		assertNull(ZConnectionPool.getDataSource("pg-pool-test", true));
	}

	@Test
	void badLoginReachesTheCallerAndSilentServerTimesOut() throws Exception {
		JSONObject poolProps = new JSONObject().put("KEY", "maria-bad-login").put("DBTYPE", "MARIADB");
		SQLException denied = assertThrows(SQLException.class, () -> new DirectJDBCConnection("org.mariadb.jdbc.Driver", MARIADB_URL,
				user("root", "wrong-password"), 10, true, poolProps).getConnection());
		assertEquals(1045, denied.getErrorCode());
		ZConnectionPool.removeAndCloseDataSource("maria-bad-login", true);

		SQLException noDb = assertThrows(SQLException.class, () -> new DirectJDBCConnection("org.postgresql.Driver",
				"jdbc:postgresql://" + HOST + ":5432/no_such_db", user("postgres", ""), 10).getConnection());
		assertEquals("3D000", noDb.getSQLState());

		// a server that takes the connection and never answers: the caller gets CONNECTION_TIMED_OUT after loginTimeout + 10 s
		try (ServerSocket silent = new ServerSocket(0)) {
			ZDBConnectorException timedOut = assertThrows(ZDBConnectorException.class, () -> new DirectJDBCConnection("org.mariadb.jdbc.Driver",
					"jdbc:mariadb://localhost:" + silent.getLocalPort() + "/test?connectTimeout=60000", user("root", ""), 0).getConnection());
			assertEquals(ZDBConnectorError.CONNECTION_TIMED_OUT.errorCode, timedOut.getZdbConnectorErrorCode().errorCode);
		}
	}
}
