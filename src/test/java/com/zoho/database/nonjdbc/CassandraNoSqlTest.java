package com.zoho.database.nonjdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.oss.driver.api.core.AllNodesFailedException;
import com.datastax.oss.driver.api.core.CqlSession;
import com.zoho.database.nonjdbc.cassandradb.CassandraConnection;
import com.zoho.database.nonjdbc.cassandradb.CassandraConnectionAdapter;
import com.zoho.database.nonjdbc.cassandradb.ZCassandraQueryWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Cassandra through ZNoSqlConnectionManager and ZNoSqlQueryManager, against a real Cassandra (cassandra-all, resolved by
 * stubs/cassandra/pom.xml) started here as a separate JVM on localhost, with password login (cassandra/cassandra).
 */
public class CassandraNoSqlTest {

	static Process cassandra;
	public static int port;

	@TempDir
	public static Path dir;

	/** Starts the server in dir (also from the agent's tests, which set dir first) with keyspace shop, table orders. */
	@BeforeAll
	public static void start() throws Exception {
		File cp = dir.resolve("classpath.txt").toFile();
		Process mvn = new ProcessBuilder("mvn", "-q", "-f", "stubs/cassandra/pom.xml", "dependency:build-classpath", "-Dmdep.outputFile=" + cp)
				.redirectErrorStream(true).redirectOutput(dir.resolve("mvn.log").toFile()).start();
		assertTrue(mvn.waitFor(300, TimeUnit.SECONDS) && mvn.exitValue() == 0, "resolving cassandra-all failed: see " + dir.resolve("mvn.log"));

		port = freePort();
		int storagePort = freePort();
		Path data = dir.resolve("data");
		Files.writeString(dir.resolve("cassandra.yaml"), String.join("\n",
				"cluster_name: test", "num_tokens: 1", "partitioner: org.apache.cassandra.dht.Murmur3Partitioner",
				"commitlog_sync: periodic", "commitlog_sync_period: 10000ms",
				"commitlog_directory: " + data.resolve("commitlog"), "data_file_directories: [" + data.resolve("data") + "]",
				"saved_caches_directory: " + data.resolve("caches"), "hints_directory: " + data.resolve("hints"),
				"cdc_raw_directory: " + data.resolve("cdc"),
				"seed_provider:", "  - class_name: org.apache.cassandra.locator.SimpleSeedProvider", "    parameters:",
				"      - seeds: \"localhost:" + storagePort + "\"",
				"listen_address: localhost", "rpc_address: localhost", "storage_port: " + storagePort, "native_transport_port: " + port,
				"endpoint_snitch: SimpleSnitch", "authenticator: PasswordAuthenticator", "start_native_transport: true", ""));
		Files.writeString(dir.resolve("logback.xml"), "<configuration><appender name=\"O\" class=\"ch.qos.logback.core.ConsoleAppender\">"
				+ "<encoder><pattern>%msg%n</pattern></encoder></appender><root level=\"INFO\"><appender-ref ref=\"O\"/></root></configuration>");

		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Xms256m", "-Xmx768m",
				"-Dcassandra.config=" + dir.resolve("cassandra.yaml").toUri(), "-Dcassandra-foreground=yes",
				"-Dcassandra.storagedir=" + data, "-Dcassandra.jmx.local.port=" + freePort(), "-Dcassandra.superuser_setup_delay_ms=0",
				"-Dcassandra.skip_wait_for_gossip_to_settle=0", "-Dlogback.configurationFile=" + dir.resolve("logback.xml")));
		for (String export : List.of("java.base/jdk.internal.misc", "java.base/jdk.internal.ref", "java.base/sun.nio.ch",
				"java.management.rmi/com.sun.jmx.remote.internal.rmi", "java.rmi/sun.rmi.registry", "java.rmi/sun.rmi.server", "java.sql/java.sql")) {
			cmd.add("--add-exports=" + export + "=ALL-UNNAMED");
		}
		for (String open : List.of("java.base/java.lang.module", "java.base/jdk.internal.loader", "java.base/jdk.internal.ref",
				"java.base/jdk.internal.reflect", "java.base/jdk.internal.math", "java.base/jdk.internal.module", "java.base/jdk.internal.util.jar",
				"jdk.management/com.sun.management.internal", "java.base/sun.nio.ch", "java.base/java.io", "java.base/java.nio",
				"java.base/java.util.concurrent", "java.base/java.util", "java.base/java.util.concurrent.atomic", "java.base/java.lang",
				"java.base/java.math", "java.base/java.lang.reflect", "java.base/java.net")) {
			cmd.add("--add-opens=" + open + "=ALL-UNNAMED");
		}
		cmd.addAll(List.of("-cp", Files.readString(cp.toPath()).trim(), "org.apache.cassandra.service.CassandraDaemon"));
		Path log = dir.resolve("cassandra.log");
		cassandra = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();

		long end = System.currentTimeMillis() + 120_000;
		CqlSession admin = null;
		while (admin == null) {
			if (!cassandra.isAlive() || System.currentTimeMillis() > end) {
				String text = Files.readString(log);
				throw new AssertionError("Cassandra did not start:\n" + text.substring(Math.max(0, text.length() - 3000)));
			}
			if (Files.readString(log).contains("Startup complete")) {
				try {
					admin = CqlSession.builder().addContactPoint(new InetSocketAddress("localhost", port)).withLocalDatacenter("datacenter1")
							.withAuthCredentials("cassandra", "cassandra").build();
				} catch (AllNodesFailedException notYet) {
					// the default superuser is still being created
				}
			}
			if (admin == null) {
				Thread.sleep(500);
			}
		}
		try (CqlSession s = admin) {
			s.execute("CREATE KEYSPACE shop WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
			s.execute("CREATE TABLE shop.orders (store text, id int, item text, qty bigint, price double, paid boolean, tags list<text>,"
					+ " sizes set<int>, stock map<text, int>, PRIMARY KEY ((store), id))");
			s.execute("INSERT INTO shop.orders (store, id, item, qty, price, paid) VALUES ('main', 1, 'pen', 1, 2.5, false)");
			s.execute("INSERT INTO shop.orders (store, id, item, qty, price, paid, tags, sizes, stock)"
					+ " VALUES ('main', 2, 'ink', 5, 4.5, true, ['blue', 'black'], {2, 1}, {'a': 1})");
			s.execute("INSERT INTO shop.orders (store, id, item, qty, price) VALUES ('main', 3, 'pad', 3, 2.0)");
			// column names that differ only in case, and a map with int keys
			s.execute("CREATE KEYSPACE league WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
			s.execute("CREATE TABLE league.scores (\"Player\" text PRIMARY KEY, \"Level\" int, level text, \"byLevel\" map<int, text>)");
			s.execute("INSERT INTO league.scores (\"Player\", \"Level\", level, \"byLevel\") VALUES ('Ann', 3, 'gold', {1: 'x', 2: 'y'})");
		}
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@AfterAll
	public static void stop() throws Exception {
		if (cassandra != null) {
			cassandra.destroy();
			if (!cassandra.waitFor(30, TimeUnit.SECONDS)) {
				cassandra.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
			}
		}
	}

	@Test
	void listsQueriesCountsAndWritesJson() throws Exception {
		ZNoSqlConnectionAdapter adapter = new CassandraConnectionAdapter("localhost", port, "cassandra", "cassandra", "datacenter1", "shop");
		ZNoSqlConnectionManager.validateConnection(adapter);
		try (ZNoSqlConnection conn = ZNoSqlConnectionManager.getConnection(adapter)) {
			assertEquals(List.of("orders"), conn.getTablesList("shop"));
			assertEquals(3L, conn.getRowCount("shop", "SELECT * FROM orders"));

			ZNoSqlQuery query = ZNoSqlQueryManager.getQuery(new ZCassandraQueryWrapper(
					"SELECT id, item, qty, price, paid, tags, sizes, stock FROM orders WHERE store = 'main' AND id > 1"));
			File out = dir.resolve("orders.json").toFile();
			try (FileOutputStream fos = new FileOutputStream(out); ZNoSqlResultSet rs = conn.executeQuery("shop", "orders", query)) {
				rs.writeResultInFile(fos, 100L, 200L, 1_000_000L);
			}
			assertEquals("[\n{\"id\":2,\"item\":\"ink\",\"qty\":5,\"price\":4.5,\"paid\":\"true\",\"tags\":[\"blue\",\"black\"],\"sizes\":[1,2],\"stock\":{\"a\":1}},\n"
					+ "{\"id\":3,\"item\":\"pad\",\"qty\":3,\"price\":2.0,\"paid\":\"\",\"tags\":[],\"sizes\":[],\"stock\":{}}\n]\n", Files.readString(out.toPath()));

			JSONObject meta = ((CassandraConnection) conn).getTableMeta(conn, ZNoSqlQueryManager.getQuery(new ZCassandraQueryWrapper("SELECT * FROM orders WHERE store = 'main' AND id = 2")));
			assertEquals(Map.of("store", "String", "id", "Integer", "item", "String", "qty", "Long", "price", "Double", "paid", "Boolean",
					"tags", "ArrayList", "sizes", "LinkedHashSet", "stock", "LinkedHashMap", "ISCASSANDRATABLEMETA", true), meta.toMap());
		}
	}

	@Test
	void convertsCaseSensitiveColumnsAndIntegerMapKeys() throws Exception {
		ZNoSqlConnectionAdapter adapter = new CassandraConnectionAdapter("localhost", port, "cassandra", "cassandra", "datacenter1", "league");
		try (ZNoSqlConnection conn = ZNoSqlConnectionManager.getConnection(adapter)) {
			File out = dir.resolve("scores.json").toFile();
			try (FileOutputStream fos = new FileOutputStream(out);
					ZNoSqlResultSet rs = conn.executeQuery("league", "scores", ZNoSqlQueryManager.getQuery(new ZCassandraQueryWrapper("SELECT * FROM scores")))) {
				rs.writeResultInFile(fos, 100L, 200L, 1_000_000L);
			}
			assertEquals("[\n{\"Player\":\"Ann\",\"Level\":3,\"byLevel\":{\"1\":\"x\",\"2\":\"y\"},\"level\":\"gold\"}\n]\n", Files.readString(out.toPath()));

			JSONObject meta = ((CassandraConnection) conn).getTableMeta(conn, ZNoSqlQueryManager.getQuery(new ZCassandraQueryWrapper("SELECT * FROM scores")));
			assertEquals(Map.of("Player", "String", "Level", "Integer", "level", "String", "byLevel", "LinkedHashMap", "ISCASSANDRATABLEMETA", true), meta.toMap());
		}
	}

	@Test
	void badPasswordFailsValidation() {
		assertThrows(AllNodesFailedException.class, () -> ZNoSqlConnectionManager.validateConnection(
				new CassandraConnectionAdapter("localhost", port, "cassandra", "wrong", "datacenter1", "shop")));
	}
}
