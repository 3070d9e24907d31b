package com.zoho.waf.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zoho.waf.util.HashUtil;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An agent configured with waf.config.source=REMOTE loads the configuration of its app from the WAF server (a local
 * stand-in server here), signs the call with its system auth key, and caches what it got on disk.
 */
class WAFAgentProxyRemoteTest {

	@TempDir
	Path dir;

	@Test
	void remoteAgentFetchesCachesAndUsesServerConfiguration() throws Exception {
		List<String> calls = new CopyOnWriteArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/waf/agent/v2/heartBeat", exchange -> {
			calls.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
			JSONObject data = new JSONObject()
					.put("PORTAL", new JSONObject().put("PORTAL_ID", "100"))
					.put("APP", new JSONObject().put("APP_AUTO_ID", 7).put("NAME", "shop")
							.put("CONFIGURATION", new JSONObject().put("NAME", "api.discovery.enabled").put("VALUE", "true")))
					.put("AGENT", new JSONObject().put("AGENT_ID", "agent-1").put("USER", "waf").put("IP", "127.0.0.1").put("PORT", 8080));
			byte[] body = new JSONObject().put("full_data", new JSONObject().put("data", data))
					.put("heart_beat_data", new JSONObject().put("DATA_SYNCED_VERSION", 3)).toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair keyPair = generator.generateKeyPair();
			Properties properties = new Properties();
			properties.setProperty("waf.app.name", "shop");
			properties.setProperty("waf.portal.id", "100");
			properties.setProperty("waf.config.source", "REMOTE");
			properties.setProperty("waf.server.host", "http://127.0.0.1:" + server.getAddress().getPort());
			properties.setProperty("waf.config.location", Files.createDirectories(dir.resolve("conf")).toString());
			properties.setProperty("waf.config.cache", dir.resolve("cache").toString());
			properties.setProperty("zoho.security.agent.authenticator.systemauth.intradc.privatekey", HashUtil.base16Encode(keyPair.getPrivate().getEncoded()));

			WAFAgentProxy agentProxy = new WAFAgentProxy(new WAFAgentConfigurationImpl(properties));

			assertEquals(1, calls.size());
			String call = calls.get(0);
			assertTrue(call.startsWith("GET /waf/agent/v2/heartBeat?portalId=100&appName=shop"), call);
			assertTrue(call.contains("syncedVersion=-1"), call);
			assertTrue(call.contains(" SystemAuth shop-"), call);
			assertEquals(7, agentProxy.getWAFApp().getAppAutoId());
			assertEquals("agent-1", agentProxy.getWAFAgent().getAgentId());
			assertTrue(agentProxy.isApiDiscoveryEnabled());
			assertEquals(3, agentProxy.getHeartBeat().getDataSyncedVersion());
			Path appCache = dir.resolve("cache/Zoho_WAF/100/shop");
			assertEquals("shop", new JSONObject(new String(Files.readAllBytes(appCache.resolve("app.json")), StandardCharsets.UTF_8)).getString("NAME"));
			Path agentCache;
			try (Stream<Path> files = Files.walk(appCache.resolve("data_store"))) {
				agentCache = files.filter(file -> file.endsWith("agent.json")).findFirst().get();
			}
			assertEquals(server.getAddress().getPort(), new URL(new JSONObject(new String(Files.readAllBytes(agentCache), StandardCharsets.UTF_8)).getString("CONTROL_SERVER_URL")).getPort());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void agentStartsFromLocalConfigurationWhenTheServerCallFails() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("waf.app.name", "shop");
		properties.setProperty("waf.portal.id", "100");
		properties.setProperty("waf.config.source", "REMOTE");
		properties.setProperty("waf.server.host", "http://127.0.0.1:1");
		properties.setProperty("waf.config.location", dir.toString());
		properties.setProperty("waf.config.cache", dir.resolve("cache").toString());
		// no system auth key: the call to the server is refused before it is made
		WAFAgentProxy agentProxy = new WAFAgentProxy(new WAFAgentConfigurationImpl(properties));
		assertEquals("shop", agentProxy.getWAFApp().getName());
		assertEquals(-1, agentProxy.getWAFApp().getAppAutoId());
		assertTrue(WAFAgentProxy.isInstanceInitialised());
	}
}
