package com.zoho.waf.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An agent configured with waf.config.source=REMOTE whose call to the WAF server fails still starts, from its local
 * configuration (the server path itself is run by WAFRemoteSyncTest).
 */
class WAFAgentProxyRemoteTest {

	@TempDir
	Path dir;

	@Test
	void agentStartsFromLocalConfigurationWhenTheServerCallFails() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("waf.app.name", "shop");
		properties.setProperty("waf.portal.id", "100");
		properties.setProperty("waf.config.source", "REMOTE");
		properties.setProperty("waf.server.host", "http://localhost:1");
		properties.setProperty("waf.config.location", dir.toString());
		properties.setProperty("waf.config.cache", dir.resolve("cache").toString());
		// no system auth key: the call to the server is refused before it is made
		WAFAgentProxy agentProxy = new WAFAgentProxy(new WAFAgentConfigurationImpl(properties));
		assertEquals("shop", agentProxy.getWAFApp().getName());
		assertEquals(-1, agentProxy.getWAFApp().getAppAutoId());
		assertTrue(WAFAgentProxy.isInstanceInitialised());
	}
}
