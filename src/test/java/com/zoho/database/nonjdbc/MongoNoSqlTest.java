package com.zoho.database.nonjdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.MongoTimeoutException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.zoho.database.nonjdbc.mongodb.ZMongoConnectionAdapter;
import com.zoho.database.nonjdbc.mongodb.ZMongoQueryWrapper;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bson.Document;
import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MongoDB through ZNoSqlConnectionManager and ZNoSqlQueryManager, against mongo-java-server run in-process. */
class MongoNoSqlTest {

	static MongoServer server;
	static String connStr;
	// as the agent sets it: max wait, connection lifetime, socket connect and read timeouts (ms)
	static final ZNoSqlTimeOut TIMEOUT = new ZNoSqlTimeOut(5000L, 60000L, 5000L, 5000L);

	@TempDir
	Path dir;

	@BeforeAll
	static void start() {
		server = new MongoServer(new MemoryBackend());
		server.bind("localhost", 0);
		InetSocketAddress address = server.getLocalAddress();
		connStr = "mongodb://localhost:" + address.getPort();
		try (MongoClient client = MongoClients.create(connStr)) {
			client.getDatabase("shop").getCollection("orders").insertMany(List.of(
					new Document("item", "pen").append("qty", 1).append("price", 2.5),
					new Document("item", "ink").append("qty", 5).append("price", 4.0).append("tags", List.of("blue", 7)),
					new Document("item", "pad").append("qty", 3).append("maker", new Document("name", "acme").append("since", 1990L))));
		}
	}

	@AfterAll
	static void stop() {
		server.shutdownNow();
	}

	@Test
	void listsQueriesCountsAndWritesJson() throws Exception {
		ZNoSqlConnectionAdapter adapter = new ZMongoConnectionAdapter(connStr, TIMEOUT, "DIRECTCONNECTION");
		ZNoSqlConnectionManager.validateConnection(adapter);
		try (ZNoSqlConnection conn = ZNoSqlConnectionManager.getConnection(adapter)) {
			assertTrue(conn.getDatabaseList().contains("shop"));
			assertEquals(List.of("orders"), conn.getTablesList("shop"));
			assertEquals(3L, conn.getRowCount("shop", "orders"));
			assertNotNull(conn.getDocumentDBVersion("shop"));

			ZNoSqlQuery query = ZNoSqlQueryManager.getQuery(new ZMongoQueryWrapper("{qty: {$gt: 1}}", "{_id: 0}", "{qty: 1}", 10, null, 5000L, 1000L));
			File out = dir.resolve("orders.json").toFile();
			try (FileOutputStream fos = new FileOutputStream(out)) {
				conn.executeQuery("shop", "orders", query).writeResultInFile(fos, 100L, 200L, 1_000_000L);
			}
			// keys keep the document's order; ints and longs become numbers, 4.0 stays a double
			assertEquals("[\n{\"item\":\"pad\",\"qty\":3,\"maker\":{\"name\":\"acme\",\"since\":1990}},\n"
					+ "{\"item\":\"ink\",\"qty\":5,\"price\":4.0,\"tags\":[\"blue\",7]}\n]\n", Files.readString(out.toPath()));

			// the row limit: only the first n documents are written
			try (FileOutputStream fos = new FileOutputStream(out)) {
				conn.executeQuery("shop", "orders", ZNoSqlQueryManager.getQuery(new ZMongoQueryWrapper("{}", null))).writeResultInFile(fos, 1L, 200L, 1_000_000L);
			}
			assertEquals(1, new JSONArray(Files.readString(out.toPath())).length());
		}
	}

	@Test
	void fileLimitAndSocketTimeoutAreEnforced() throws Exception {
		try (ZNoSqlConnection conn = ZNoSqlConnectionManager.getConnection(new ZMongoConnectionAdapter(connStr, TIMEOUT, "DIRECTCONNECTION"));
				FileOutputStream fos = new FileOutputStream(dir.resolve("big.json").toFile())) {
			ZNoSqlResultSet rs = conn.executeQuery("shop", "orders", ZNoSqlQueryManager.getQuery(new ZMongoQueryWrapper("{}", null)));
			IOException tooBig = assertThrows(IOException.class, () -> rs.writeResultInFile(fos, null, 1L, 10L));
			assertEquals("File size exceeded the limit.", tooBig.getMessage());
		}

		// a server that never answers: the socket timeouts of ZNoSqlTimeOut end each attempt
		try (ServerSocket silent = new ServerSocket(0);
				ZNoSqlConnection conn = ZNoSqlConnectionManager.getConnection(new ZMongoConnectionAdapter(
						"mongodb://localhost:" + silent.getLocalPort() + "/?serverSelectionTimeoutMS=2000",
						new ZNoSqlTimeOut(1000L, 60000L, 300L, 300L), "DIRECTCONNECTION"))) {
			MongoTimeoutException e = assertThrows(MongoTimeoutException.class, () -> conn.getTablesList("shop"));
			assertTrue(e.getMessage().contains("MongoSocketReadTimeoutException"), e.getMessage());
		}
	}
}
