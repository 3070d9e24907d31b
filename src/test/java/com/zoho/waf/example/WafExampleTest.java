package com.zoho.waf.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wafexample.WafExample;

/**
 * The example host as shipped, locally configured (examples/waf): the WAF's security filter in Tomcat lets a plain
 * request reach the app, blocks the area its policy closes, and exports the event of the block to Zoho Logs.
 */
class WafExampleTest {

	@TempDir
	static Path dir;

	private static Tomcat tomcat;
	private static int port;

	@BeforeAll
	static void startExample() throws Exception {
		System.setProperty("zohologs.dir", dir.resolve("zohologs").toString());
		System.setProperty("zohologs.service", "waf-example");
		Properties settings = new Properties();
		try (InputStream in = Files.newInputStream(Paths.get("examples/waf/waf.properties"))) {
			settings.load(in);
		}
		tomcat = WafExample.start(Paths.get("examples/waf/conf"), settings, 0);
		port = tomcat.getConnector().getLocalPort();
	}

	@AfterAll
	static void stopExample() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	@Test
	void plainRequestReachesTheApp() throws IOException {
		HttpURLConnection connection = get("/hello?name=bob");
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			assertEquals("hello bob from 127.0.0.1\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	void blockOfThePolicyIsExportedToZohoLogs() throws Exception {
		assertEquals(400, get("/admin/users").getResponseCode());

		Path eventLog = dir.resolve("zohologs/waf-example/event.log");
		for (int i = 0; i < 100 && !(Files.exists(eventLog) && Files.readString(eventLog).endsWith("\n")); i++) {
			Thread.sleep(100);
		}
		List<String> lines = Files.readAllLines(eventLog, StandardCharsets.UTF_8);
		assertEquals(1, lines.size());
		JSONObject event = new JSONObject(lines.get(0));
		assertEquals("Http API Attack", event.getString("name"));
		assertEquals("/admin/users", event.getString("path"));
		assertTrue(event.getBoolean("attack_blocked"));
	}

	private static HttpURLConnection get(String path) throws IOException {
		return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
	}
}
