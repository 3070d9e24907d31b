package com.zoho.database.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.database.connectivity.DBConnectionDetails;
import com.zoho.database.connectivity.ssh.TunnelDetails;
import com.zoho.database.error.ZDBConnectorError;
import com.zoho.database.error.ZDBConnectorException;

import java.nio.file.Path;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SSHTunneledConnection to MariaDB through an SSH server (sshd-core, in-process, password login, local port forwarding). */
class SSHTunneledConnectionTest {

	static SshServer sshd;

	@BeforeAll
	static void startSshd(@TempDir Path dir) throws Exception {
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("localhost");
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey.ser")));
		sshd.setPasswordAuthenticator((user, password, session) -> "tunnel".equals(user) && "secret".equals(password));
		sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
		sshd.start();
	}

	@AfterAll
	static void stopSshd() throws Exception {
		sshd.stop(true);
	}

	static DBConnectionDetails mariaDB() {
		return new DBConnectionDetails(DirectJDBCConnectionTest.HOST, 3306, "org.mariadb.jdbc.Driver", "jdbc:mariadb://<HOSTNAME>:<PORT>/test", 10);
	}

	static TunnelDetails tunnel(boolean external, String password) {
		return new TunnelDetails(external, "localhost", sshd.getPort(), "tunnel", 0, password, null, null, false);
	}

	@Test
	void queriesMariaDBThroughTheTunnel() throws Exception {
		SSHTunneledConnection conn = new SSHTunneledConnection(mariaDB(), tunnel(false, "secret"), DirectJDBCConnectionTest.user("root", ""));
		conn.getConnection();
		try {
			assertTrue(conn.connUrl.matches("jdbc:mariadb://localhost:\\d+/test") && !conn.connUrl.contains(":3306/"), conn.connUrl);
			assertEquals(List.of("1:r1", "2:r2"), DirectJDBCConnectionTest.readRows(conn));
			assertEquals(1, sshd.getActiveSessions().size());
		} finally {
			conn.close();
		}
		assertFalse(conn.session.isConnected());
	}

	@Test
	void cancelOnTunneledRedshiftConnectionStopsTheRunningQuery() throws Exception {
		DBConnectionDetails pg = new DBConnectionDetails(DirectJDBCConnectionTest.HOST, 5432, "org.postgresql.Driver", "jdbc:postgresql://<HOSTNAME>:<PORT>/test", 10);
		RedshiftSSHTunneledConnection conn = new RedshiftSSHTunneledConnection(pg, tunnel(false, "secret"), DirectJDBCConnectionTest.user("postgres", ""));
		conn.getConnection();
		Thread canceller = new Thread(() -> {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			conn.cancelStatement();
		});
		long start = System.currentTimeMillis();
		try (Statement st = conn.createStatement()) {
			canceller.start();
			assertThrows(SQLException.class, () -> st.executeQuery("SELECT pg_sleep(20)"));
		} finally {
			canceller.join();
			conn.close();
		}
		assertTrue(System.currentTimeMillis() - start < 10_000);
		assertFalse(conn.session.isConnected());
		for (int i = 0; i < 50 && !sshd.getActiveSessions().isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(0, sshd.getActiveSessions().size());
	}

	@Test
	void badSshLoginGivesTunnelErrorCodes() {
		ZDBConnectorException own = assertThrows(ZDBConnectorException.class,
				() -> new SSHTunneledConnection(mariaDB(), tunnel(false, "wrong"), DirectJDBCConnectionTest.user("root", "")).getConnection());
		assertEquals(ZDBConnectorError.TUNNEL_FAILED.errorCode, own.getZdbConnectorErrorCode().errorCode);

		ZDBConnectorException external = assertThrows(ZDBConnectorException.class,
				() -> new SSHTunneledConnection(mariaDB(), tunnel(true, "wrong"), DirectJDBCConnectionTest.user("root", "")).getConnection());
		assertEquals(ZDBConnectorError.EXT_SSH_ERROR.errorCode, external.getZdbConnectorErrorCode().errorCode);
	}
}
