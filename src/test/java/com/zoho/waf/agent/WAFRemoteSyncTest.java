package com.zoho.waf.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.waf.WAFTestSupport;
import com.zoho.waf.agent.attack.LiveAttack;
import com.zoho.waf.agent.location.WAFWorkLocation;
import com.zoho.waf.core.attack.AttackMeta;
import com.zoho.waf.util.format.FormatFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wafserver.WafServerStandIn;

/**
 * A remote agent (the WAF filter in Tomcat) against the WAF server stand-in: it loads the configuration the server
 * holds, takes the changes the operator made (an API rule, an added and deleted API and default params among them)
 * at its next heart beat, and its live attacks arrive at the server.
 */
class WAFRemoteSyncTest {

	@TempDir
	Path dir;

	@Test
	void agentLoadsServerConfigurationTakesChangesAtHeartBeatAndReportsAttacks() throws Exception {
		Path data = dir.resolve("server");
		Files.createDirectories(data.resolve("config"));
		Files.writeString(data.resolve("config/portal.json"), new JSONObject().put("PORTAL_ID", "100").toString());
		JSONObject app = new JSONObject().put("NAME", "shop").put("APP_AUTO_ID", 7)
				.put("CONFIGURATION", new JSONArray().put(new JSONObject().put("NAME", "client.id.name").put("VALUE", "cid"))
						.put(new JSONObject().put("NAME", "api.discovery.enabled").put("VALUE", "true")))
				.put("REGEX", new JSONArray().put(new JSONObject().put("NAME", "code").put("VALUE", "[a-z]+")))
				.put("APP_HTTP_API", new JSONArray().put(new JSONObject("{NAME: hello, PATH: '/hello', METHOD: GET, PARAM: "
						+ "{NAME: name, RULE: {TYPE: STRING, OPERATOR: regex_match, REFERENCE: '[a-z]+'}}}")));
		Files.writeString(data.resolve("config/app.json"), app.toString());
		WafServerStandIn server = new WafServerStandIn(data, 0);
		server.start();
		Tomcat tomcat = null;
		try {
			Properties properties = WAFTestSupport.remoteSettings(server.getServerHost(), dir.resolve("cache"));
			properties.setProperty("waf.config.location", Files.createDirectories(dir.resolve("conf")).toString());

			Path settings = dir.resolve("waf.properties");
			try (OutputStream out = Files.newOutputStream(settings)) {
				properties.store(out, null);
			}
			tomcat = WAFTestSupport.startWAF(dir, settings, new HttpServlet() {
				@Override
				protected void service(HttpServletRequest request, HttpServletResponse response) {
				}
			});
			WAFAgentProxy agentProxy = WAFAgentProxy.getInstance();

			// full fetch at start
			assertEquals(7, agentProxy.getWAFApp().getAppAutoId());
			assertEquals("cid", agentProxy.getClientIdName());
			assertEquals("[a-z]+", agentProxy.getWAFAppRegex("code").pattern());
			assertEquals(0, agentProxy.getHeartBeat().getDataSyncedVersion());
			assertEquals(400, get(tomcat, "/hello?name=Meera"));

			// the operator changes the app: one configuration modified, one added, the regex changed, the API's name rule widened
			app.put("CONFIGURATION", new JSONArray().put(new JSONObject().put("NAME", "client.id.name").put("VALUE", "visitor"))
					.put(new JSONObject().put("NAME", "api.discovery.enabled").put("VALUE", "true"))
					.put(new JSONObject().put("NAME", "api.access.stats.enabled").put("VALUE", "false")));
			app.put("REGEX", new JSONArray().put(new JSONObject().put("NAME", "code").put("VALUE", "[0-9]+")));
			app.getJSONArray("APP_HTTP_API").getJSONObject(0).getJSONObject("PARAM").getJSONObject("RULE").put("REFERENCE", "[a-zA-Z]+");
			beat(server, app, 4);
			assertEquals("visitor", agentProxy.getClientIdName());
			assertTrue(!agentProxy.isAPIAccessStatsEnabled());
			assertEquals("[0-9]+", agentProxy.getWAFAppRegex("code").pattern());
			assertEquals(200, get(tomcat, "/hello?name=Meera"));

			// an API and two default params added at the next beat, then the API and one param deleted: the other stays
			app.getJSONArray("APP_HTTP_API").put(new JSONObject("{NAME: receipt, PATH: '/receipt', METHOD: GET, PARAM: {NAME: id, MANDATORY: 'true', RULE: {TYPE: INT}}}"));
			app.put("DEFAULT_PARAM", new JSONArray("[{NAME: lang, RULE: {TYPE: STRING, OPERATOR: regex_match, REFERENCE: '[a-z]{2}'}}, {NAME: ref, RULE: {TYPE: INT}}]"));
			beat(server, app, 7);
			assertEquals(400, get(tomcat, "/receipt?id=x"));
			assertEquals(200, get(tomcat, "/receipt?id=5"));
			assertEquals(400, get(tomcat, "/hello?name=Meera&lang=english"));
			assertEquals(400, get(tomcat, "/hello?name=Meera&ref=x"));
			app.getJSONArray("APP_HTTP_API").remove(1);
			app.getJSONArray("DEFAULT_PARAM").remove(0);
			beat(server, app, 9);
			assertEquals(200, get(tomcat, "/receipt?id=x"));
			assertEquals(200, get(tomcat, "/hello?name=Meera&lang=english"));
			assertEquals(400, get(tomcat, "/hello?name=Meera&ref=x"));

			// the last default param deleted too: the agent's local cache forgets it as well
			app.getJSONArray("DEFAULT_PARAM").remove(0);
			beat(server, app, 10);
			assertEquals(200, get(tomcat, "/hello?name=Meera&ref=x"));
			try (Stream<Path> files = Files.walk(dir.resolve("cache"))) {
				Path cachedApp = files.filter(file -> file.endsWith("app.json")).findFirst().get();
				JSONArray cachedParams = new JSONObject(Files.readString(cachedApp)).optJSONArray("DEFAULT_PARAM");
				assertTrue(cachedParams == null || cachedParams.isEmpty(), "cached default params: " + cachedParams);
			}

			// a live attack the agent queues reaches the server
			agentProxy.getLiveAttackQueue().add(new LiveAttack(AttackMeta.SQL_INJECTION, 11, 12, "10.0.0.9", 1000L));
			waitFor(() -> received(server, "liveAttack").length() == 1);
			JSONObject post = received(server, "liveAttack").getJSONObject(0);
			assertEquals("100", post.getJSONObject("query").getString("portalId"));
			assertEquals("7", post.getJSONObject("query").getString("appId"));
			assertEquals("10.0.0.9", post.getJSONArray("body").getJSONObject(0).getString("SOURCE_IP"));
		} finally {
			if (tomcat != null) {
				tomcat.stop();
				tomcat.destroy();
			}
			server.stop();
		}
	}

	@Test
	void portalReadBackFromItsDataKeepsUnsafeIPsAndZipCodes() throws Exception {
		JSONObject data = new JSONObject("{PORTAL_ID: '100', UNSAFE_IP: [{IP_AUTO_ID: 11, IP: 3325256724}], "
				+ "PORTAL_LOCATION: [{NAME: branch, TYPE: 2, CITY: Boston, ZIP_CODE: '02134'}]}");
		WAFPortal portal = new WAFPortal(new WAFPortal(FormatFactory.JSON.newInstance(data)).getData(FormatFactory.JSON));
		assertTrue(portal.getUnsafeIP().contains(new com.zoho.waf.core.type.IP("198.51.100.20")));
		assertEquals("02134", ((WAFWorkLocation) portal.getPortalLocation().get("branch")).getZipCode());
	}

	/** Serves the changed app and runs the agent's heart beat until it has taken the changes up to the version. */
	private static void beat(WafServerStandIn server, JSONObject app, long version) throws Exception {
		assertEquals(200, WAFTestSupport.post(server.getServerHost() + "/waf/standin/config/app.json", app.toString()));
		WAFAgentProxy agentProxy = WAFAgentProxy.getInstance();
		agentProxy.reIniHeartBeatScheduler(0L, true);
		waitFor(() -> agentProxy.getHeartBeat().getDataSyncedVersion() == version);
	}

	private static int get(Tomcat tomcat, String path) throws IOException {
		return ((HttpURLConnection) new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + path).openConnection()).getResponseCode();
	}

	private static JSONArray received(WafServerStandIn server, String kind) {
		try {
			return server.received(kind);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean(), "condition not met within 10 s");
	}
}
