package com.zoho.database.nonjdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.azure.cosmos.CosmosClient;
import com.azure.cosmos.CosmosClientBuilder;
import com.azure.cosmos.CosmosContainer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zoho.database.nonjdbc.cosmosdb.ZCosmoQueryWrapper;
import com.zoho.database.nonjdbc.cosmosdb.ZCosmosConnectionAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Cosmos DB through ZNoSqlConnectionManager and ZNoSqlQueryManager, against @vercel/cosmosdb-server (npm, installed in
 * stubs/cosmosdb) started here as a node process. It serves HTTPS with a certificate for localhost made here by keytool;
 * the SDK trusts it through the JVM's javax.net.ssl.trustStore setting, set only while this class runs.
 */
public class CosmosNoSqlTest {

	public static final String KEY = Base64.getEncoder().encodeToString("cosmos-test-key".getBytes(StandardCharsets.UTF_8));
	static Process node;
	public static String endpoint;
	static String oldTrustStore;
	static String oldTrustStorePassword;

	@TempDir
	public static Path dir;

	/** Starts the server with its certificate in dir (also from the agent's tests, which set dir first): database shop, container orders. */
	@BeforeAll
	public static void start() throws Exception {
		// the SDK's own switch: no call to the Azure VM metadata address when a client starts
		System.setProperty("COSMOS.DISABLE_IMDS_ACCESS", "true");
		File keyStore = dir.resolve("server.p12").toFile();
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", "cosmos", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost,ip:127.0.0.1,ip:::1", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
				"-storepass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(Files.newInputStream(keyStore.toPath()), "changeit".toCharArray());
		Certificate cert = ks.getCertificate("cosmos");
		Key key = ks.getKey("cosmos", "changeit".toCharArray());
		Files.writeString(dir.resolve("cert.pem"), pem("CERTIFICATE", cert.getEncoded()));
		Files.writeString(dir.resolve("key.pem"), pem("PRIVATE KEY", key.getEncoded()));
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("cosmos", cert);
		try (FileOutputStream out = new FileOutputStream(dir.resolve("trust.p12").toFile())) {
			trust.store(out, "changeit".toCharArray());
		}
		oldTrustStore = System.setProperty("javax.net.ssl.trustStore", dir.resolve("trust.p12").toString());
		oldTrustStorePassword = System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

		File stub = new File("stubs/cosmosdb/server.js");
		assertTrue(new File("stubs/cosmosdb/node_modules/@vercel/cosmosdb-server").isDirectory(), "run: npm ci --prefix stubs/cosmosdb");
		node = new ProcessBuilder("node", stub.getPath(), dir.resolve("cert.pem").toString(), dir.resolve("key.pem").toString(), "0")
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(node.getInputStream(), StandardCharsets.UTF_8));
		String ready = out.readLine();
		while (ready != null && !ready.startsWith("READY ")) {
			ready = out.readLine();
		}
		assertTrue(ready != null, "the Cosmos DB stand-in did not start");
		endpoint = "https://localhost:" + ready.substring(6).trim() + "/";

		ObjectMapper json = new ObjectMapper();
		try (CosmosClient admin = new CosmosClientBuilder().endpoint(endpoint).key(KEY).gatewayMode().buildClient()) {
			admin.createDatabaseIfNotExists("shop");
			admin.getDatabase("shop").createContainerIfNotExists("orders", "/id");
			CosmosContainer orders = admin.getDatabase("shop").getContainer("orders");
			orders.createItem(json.readTree("{\"id\":\"1\",\"item\":\"pen\",\"qty\":1}"));
			orders.createItem(json.readTree("{\"id\":\"2\",\"item\":\"ink\",\"qty\":5,\"price\":4.5,\"tags\":[\"blue\",null]}"));
			orders.createItem(json.readTree("{\"id\":\"3\",\"item\":\"pad\",\"qty\":3,\"maker\":{\"name\":\"acme\",\"ok\":true}}"));
		}
	}

	static String pem(String type, byte[] der) {
		return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der) + "\n-----END " + type + "-----\n";
	}

	@AfterAll
	public static void stop() throws Exception {
		if (node != null) {
			node.destroy();
			node.waitFor(10, TimeUnit.SECONDS);
		}
		restore("javax.net.ssl.trustStore", oldTrustStore);
		restore("javax.net.ssl.trustStorePassword", oldTrustStorePassword);
	}

	static void restore(String name, String value) {
		if (value == null) {
			System.clearProperty(name);
		} else {
			System.setProperty(name, value);
		}
	}

	@Test
	void listsQueriesCountsAndWritesJson() throws Exception {
		// as the agent sets it: only the socket timeout (seconds, the gateway's idle connection timeout)
		ZNoSqlConnectionAdapter adapter = new ZCosmosConnectionAdapter(endpoint, KEY, new ZNoSqlTimeOut(null, null, 30L, null), "DIRECTCONNECTION");
		ZNoSqlConnectionManager.validateConnection(adapter);
		try (ZNoSqlConnection conn = ZNoSqlConnectionManager.getConnection(adapter)) {
			assertEquals(List.of("shop"), conn.getDatabaseList());
			assertEquals(List.of("orders"), conn.getTablesList("shop"));
			assertEquals(3L, conn.getRowCount("shop", "orders"));

			ZNoSqlQuery query = ZNoSqlQueryManager.getQuery(new ZCosmoQueryWrapper("SELECT c.item, c.qty, c.price, c.tags, c.maker FROM c WHERE c.qty > 1"));
			File out = dir.resolve("orders.json").toFile();
			try (FileOutputStream fos = new FileOutputStream(out)) {
				conn.executeQuery("shop", "orders", query).writeResultInFile(fos, 100L, 200L, 1_000_000L);
			}
			assertEquals("[\n{\"item\":\"ink\",\"qty\":5,\"price\":4.5,\"tags\":[\"blue\",\"\"]},\n"
					+ "{\"item\":\"pad\",\"qty\":3,\"maker\":{\"name\":\"acme\",\"ok\":true}}\n]\n", Files.readString(out.toPath()));
		}
	}
}
