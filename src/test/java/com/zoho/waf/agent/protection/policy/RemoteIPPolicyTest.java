package com.zoho.waf.agent.protection.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zoho.waf.WAFTestSupport;

/**
 * Remote IP checks of an app behind the WAF filter in Tomcat (configuration: src/test/resources/waf/remote-ip):
 * the remote IP protection policies of the portal and of APIs (IP blacklist, the portal's IP group of the office,
 * bots) and the remote IP protections of APIs (internal addresses only; no malicious or TOR address, by the portal's
 * unsafe IPs). Requests come through a proxy on this host, which forwards the client address.
 */
class RemoteIPPolicyTest {

	@TempDir
	static Path dir;

	private static Tomcat tomcat;
	private static int port;

	@BeforeAll
	static void start() throws Exception {
		tomcat = WAFTestSupport.startShop(dir, Paths.get(RemoteIPPolicyTest.class.getResource("/waf/remote-ip").toURI()));
		port = tomcat.getConnector().getLocalPort();
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	@Test
	void apiPoliciesAllowTheOfficeGroupAndBlockTheBlacklistedAddress() throws IOException {
		assertEquals(200, status("/office", "203.0.113.1"));
		assertEquals(200, status("/office", "203.0.113.2"));
		assertEquals(400, status("/office", "203.0.113.3"), "not in the office IP group");
		assertEquals(200, status("/office", "203.0.113.100"), "in the office subnet");
		assertEquals(200, status("/office", "203.0.113.129"), "in the office range");
		assertEquals(400, status("/office", "203.0.113.131"), "past the office range");
		assertEquals(200, status("/public", "203.0.113.3"));
		assertEquals(400, status("/public", "198.51.100.9"), "blacklisted for the public API");
		assertEquals(200, status("/office", "203.0.113.1"), "blacklisted for the public API only");
	}

	@Test
	void portalPolicyBlocksItsBlacklistedAddressOnEveryAPI() throws IOException {
		assertEquals(400, status("/public", "192.0.2.66"));
		assertEquals(400, status("/admin", "192.0.2.66"));
		assertEquals(200, status("/public", "192.0.2.67"));
	}

	@Test
	void remoteIPProtectionLetsOnlyInternalAddressesCall() throws IOException {
		assertEquals(200, status("/admin", null), "this host");
		assertEquals(200, status("/admin", "10.1.2.3"), "a host of the local network");
		assertEquals(403, status("/admin", "203.0.113.1"));
	}

	@Test
	void unsafeAddressesOfThePortalAreBlockedWhereARuleAsks() throws IOException {
		assertEquals(200, status("/partner", "198.51.100.23"));
		assertEquals(403, status("/partner", "198.51.100.20"), "malicious");
		assertEquals(403, status("/partner", "198.51.100.21"), "a TOR exit node");
		assertEquals(400, status("/public", "198.51.100.22"), "a bot");
		assertEquals(200, status("/public", "198.51.100.20"), "the public API blocks bots only");
	}

	/** Status of a request forwarded for the client by the proxy (or sent by this host itself: null). */
	private static int status(String path, String clientIP) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		if (clientIP != null) {
			connection.setRequestProperty("X-Forwarded-For", clientIP);
		}
		return connection.getResponseCode();
	}
}
