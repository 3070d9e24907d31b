package com.zoho.waf.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.waf.WAFTestSupport;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import wafexample.WafExample;
import wafserver.WafServerStandIn;

/**
 * The example host against the WAF server stand-in serving a copy of examples/waf/server: the security filter
 * validates the API the server defines, and the agent reports to the server at its schedule (live attacks at once,
 * API access records and the heart beat that brings the operator's changes every 5 minutes, stats every minute once
 * their 5-minute window has closed).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WafExampleRemoteTest {

	@TempDir
	static Path dir;

	private static WafServerStandIn server;
	private static Tomcat tomcat;
	private static int port;

	@BeforeAll
	static void startExample() throws Exception {
		Path data = dir.resolve("server");
		Files.createDirectories(data.resolve("config"));
		for (String file : new String[] { "portal.json", "app.json" }) {
			Files.copy(Paths.get("examples/waf/server/config", file), data.resolve("config").resolve(file));
		}
		server = new WafServerStandIn(data, 0);
		server.start();

		tomcat = WafExample.start(Paths.get("examples/waf/conf"), WAFTestSupport.remoteSettings(server.getServerHost(), dir.resolve("cache")), 0);
		port = tomcat.getConnector().getLocalPort();
	}

	@AfterAll
	static void stopExample() throws Exception {
		tomcat.stop();
		tomcat.destroy();
		server.stop();
	}

	@Test
	@Order(1)
	void requestsAreCheckedAgainstTheirAPIDefinition() throws IOException {
		assertEquals(200, get("/hello?name=bob&count=3", null, null));
		assertEquals(400, get("/hello?name=Bob", null, null));
		assertEquals(400, get("/hello?name=bob&count=three", null, null));
		assertEquals(400, get("/hello?name=bob", "X-Client-Version", "beta"));
		assertEquals(400, get("/hello?name=bob", "Cookie", "theme=red"));
		assertEquals(200, get("/hello?name=bob", "Cookie", "theme=dark"));
	}

	@Test
	@Order(2)
	void liveAttackOfAWatchedPathArrivesAtTheServer() throws Exception {
		// the policy watches /debug without blocking it: the request passes, the server hears of it at once
		assertEquals(200, get("/debug/threads", null, null));
		waitFor(10, () -> received("liveAttack").length() == 1);
		JSONObject attack = received("liveAttack").getJSONObject(0).getJSONArray("body").getJSONObject(0);
		assertEquals(12, attack.getInt("RULE_ID"));
		assertEquals("127.0.0.1", attack.getString("SOURCE_IP"));
	}

	@Test
	@Order(3)
	void accessRecordsAndTheOperatorsChangeComeAtTheFiveMinuteSchedule() throws Exception {
		for (int i = 0; i < 5; i++) {
			get("/hello?name=dave&count=" + i, null, null);
		}
		// the operator turns API discovery off: the filter stops checking the API after the next heart beat
		JSONObject app = new JSONObject(Files.readString(server.getDir().resolve("config/app.json")));
		app.getJSONArray("CONFIGURATION").getJSONObject(0).put("VALUE", "false");
		assertEquals(200, WAFTestSupport.post(server.getServerHost() + "/waf/standin/config/app.json", app.toString()));
		assertEquals(400, get("/hello?name=Bob", null, null));

		waitFor(TimeUnit.MINUTES.toSeconds(6), () -> get("/hello?name=Bob", null, null) == 200);
		waitFor(60, () -> received("accessRecord").toString().contains("dave"));
	}

	@Test
	@Order(4)
	void statsOfTheRequestsArriveOnceTheirWindowHasClosed() throws Exception {
		// counted in 5-minute windows of the clock, published every minute once the window has closed
		assertEquals(200, get("/hello?name=carol", null, null));
		waitFor(TimeUnit.MINUTES.toSeconds(7), () -> received("stats").toString().contains("/hello"));
		JSONObject post = received("stats").getJSONObject(0);
		assertEquals("100", post.getJSONObject("query").getString("portalId"));
	}

	private JSONArray received(String kind) {
		try {
			return server.received(kind);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int get(String path, String header, String value) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
			if (header != null) {
				connection.setRequestProperty(header, value);
			}
			return connection.getResponseCode();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void waitFor(long seconds, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds);
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(2000);
		}
		assertTrue(condition.getAsBoolean(), "condition not met within " + seconds + " s");
	}
}
