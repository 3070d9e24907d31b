package com.zoho.waf.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.waf.WAFTestSupport;
import com.zoho.waf.agent.attack.LiveAttack;
import com.zoho.waf.core.attack.AttackMeta;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wafserver.WafServerStandIn;

/**
 * A remote agent against the WAF server stand-in: it loads the configuration the server holds, takes a change the
 * operator made at its next heart beat, and its live attacks arrive at the server.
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
				.put("CONFIGURATION", new JSONArray().put(new JSONObject().put("NAME", "client.id.name").put("VALUE", "cid")))
				.put("REGEX", new JSONArray().put(new JSONObject().put("NAME", "code").put("VALUE", "[a-z]+")));
		Files.writeString(data.resolve("config/app.json"), app.toString());
		WafServerStandIn server = new WafServerStandIn(data, 0);
		server.start();
		try {
			Properties properties = WAFTestSupport.remoteSettings(server.getServerHost(), dir.resolve("cache"));
			properties.setProperty("waf.config.location", Files.createDirectories(dir.resolve("conf")).toString());

			WAFAgentProxy agentProxy = new WAFAgentProxy(new WAFAgentConfigurationImpl(properties));

			// full fetch at start
			assertEquals(7, agentProxy.getWAFApp().getAppAutoId());
			assertEquals("cid", agentProxy.getClientIdName());
			assertEquals("[a-z]+", agentProxy.getWAFAppRegex("code").pattern());
			assertEquals(0, agentProxy.getHeartBeat().getDataSyncedVersion());

			// the operator changes the app: one configuration modified, one added, the regex changed
			app.put("CONFIGURATION", new JSONArray().put(new JSONObject().put("NAME", "client.id.name").put("VALUE", "visitor"))
					.put(new JSONObject().put("NAME", "api.access.stats.enabled").put("VALUE", "false")));
			app.put("REGEX", new JSONArray().put(new JSONObject().put("NAME", "code").put("VALUE", "[0-9]+")));
			assertEquals(200, WAFTestSupport.post(server.getServerHost() + "/waf/standin/config/app.json", app.toString()));

			agentProxy.reIniHeartBeatScheduler(0L, true);
			waitFor(() -> agentProxy.getHeartBeat().getDataSyncedVersion() == 3);
			assertEquals("visitor", agentProxy.getClientIdName());
			assertTrue(!agentProxy.isAPIAccessStatsEnabled());
			assertEquals("[0-9]+", agentProxy.getWAFAppRegex("code").pattern());

			// a live attack the agent queues reaches the server
			agentProxy.getLiveAttackQueue().add(new LiveAttack(AttackMeta.SQL_INJECTION, 11, 12, "10.0.0.9", 1000L));
			waitFor(() -> received(server, "liveAttack").length() == 1);
			JSONObject post = received(server, "liveAttack").getJSONObject(0);
			assertEquals("100", post.getJSONObject("query").getString("portalId"));
			assertEquals("7", post.getJSONObject("query").getString("appId"));
			assertEquals("10.0.0.9", post.getJSONArray("body").getJSONObject(0).getString("SOURCE_IP"));
		} finally {
			server.stop();
		}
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
