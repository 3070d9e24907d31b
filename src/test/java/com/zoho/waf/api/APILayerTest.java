package com.zoho.waf.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.waf.WAFTestSupport;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.jwt.JwtConstants;
import com.zoho.waf.api.jwt.JwtGenerator;
import com.zoho.waf.api.jwt.RSAAlgorithm;
import com.zoho.waf.api.type.APIDefinition;
import com.zoho.waf.plugin.servlet.WAFFilter;
import com.zoho.waf.util.format.FormatFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Hex;
import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The API layer as a web app runs it: the WAF filter in front of a servlet validates each request against the app's
 * API definitions (read from the local configuration's apis/*.xml, or added from JSON) and passes it or rejects it
 * with the error code of the failed check; a service calling with a JWT system auth token is authenticated and
 * authorized by it.
 */
public class APILayerTest {

	private static Tomcat tomcat;
	private static int port;
	private static volatile String lastRejection;
	private static KeyPair accountsKeys;
	private static KeyPair otherKeys;
	/** The log manager holds a logger only weakly, and WAFFilter's class holds its own only once it is initialized. */
	private static final Logger WAF_FILTER_LOG = Logger.getLogger(WAFFilter.class.getName());

	@BeforeAll
	static void startApp() throws Exception {
		Path dir = Files.createTempDirectory("apilayer");
		File config = new File(APILayerTest.class.getResource("/waf/apilayer").toURI());
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		accountsKeys = generator.generateKeyPair();
		otherKeys = generator.generateKeyPair();
		// the server's default WAF properties: the app, its local configuration and the public key of the calling service
		System.setProperty("AS.SERVER.DIR", dir.toString());
		Path properties = Files.createDirectories(dir.resolve("conf/waf")).resolve("waf.properties");
		Files.write(properties, ("waf.app.name=apilayer\nwaf.portal.id=1\nwaf.config.source=LOCAL\nwaf.config.location=" + config.getAbsolutePath()
				+ "\nsignature.verification.algorithm=SHA256withRSA\nwaf.service.publickey.accounts=" + Hex.encodeHexString(accountsKeys.getPublic().getEncoded()) + "\n").getBytes(StandardCharsets.UTF_8));

		WAF_FILTER_LOG.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				if (record.getMessage().startsWith("Request rejected") && record.getParameters() != null) {
					lastRejection = String.valueOf(record.getParameters()[2]);
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});

		tomcat = WAFTestSupport.startWAF(dir, properties, new HttpServlet() {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.getWriter().write(req.getMethod() + " " + req.getRequestURI());
			}
		});
		port = tomcat.getConnector().getLocalPort();
	}

	@AfterAll
	static void stopApp() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	@Test
	void getAPIFromXMLAllowsValidQueryAndRejectsTheRest() throws Exception {
		HttpURLConnection allowed = call("GET", "/api/users/42?fields=name,email", null, null);
		assertEquals(200, allowed.getResponseCode());
		assertEquals("nosniff", allowed.getHeaderField("X-Content-Type-Options"));

		assertRejected(400, "INVALID_HTTP_API_PARAMETER", call("GET", "/api/users/42?fields=%3Cscript%3E", null, null));
		assertRejected(400, "HTTP_API_EXTRA_PARAMETER", call("GET", "/api/users/42?debug=1", null, null));
		assertRejected(400, "PARAMETER_MAX_OCCURRENCE_FAILED", call("GET", "/api/users/42?fields=name&fields=email", null, null));
		assertRejected(404, "API_NOT_FOUND", call("GET", "/api/orders/1", null, null));
		assertRejected(404, "API_NOT_FOUND", call("DELETE", "/api/users/42", null, null));
	}

	@Test
	void postAPIFromXMLChecksBodyAndCSRFToken() throws Exception {
		Map<String, String> csrf = Map.of("Cookie", "_zwaf_client_id=t0k3n", "X-CSRF-Token", "t0k3n");
		assertEquals(200, call("POST", "/api/users/42", "email=ann@example.com", csrf).getResponseCode());

		assertRejected(400, "MISSING_MANDATORY_PARAMETER", call("POST", "/api/users/42", "", csrf));
		assertRejected(400, "HTTP_API_EXTRA_PARAMETER", call("POST", "/api/users/42", "email=ann@example.com&admin=true", csrf));
		assertRejected(400, "INVALID_HTTP_API_PARAMETER", call("POST", "/api/users/42", "email=ann", csrf));
		assertRejected(400, "CSRF_TOKEN_NOT_FOUND", call("POST", "/api/users/42", "email=ann@example.com", Map.of("Cookie", "_zwaf_client_id=t0k3n")));
		assertRejected(400, "CSRF_PROTECTION_VALIDATION_FAILED", call("POST", "/api/users/42", "email=ann@example.com", Map.of("Cookie", "_zwaf_client_id=t0k3n", "X-CSRF-Token", "other")));
	}

	@Test
	void apiAddedFromJSONIsValidatedAndSerializedBack() throws Exception {
		WAFAgentProxy agentProxy = WAFAgentProxy.getInstance();
		JSONObject json = new JSONObject("{\"NAME\":\"search\",\"PATH\":\"/api/search\",\"METHOD\":\"GET\","
				+ "\"PARAM\":[{\"NAME\":\"q\",\"PARAM_TYPE\":\"QUERY\",\"MANDATORY\":true,\"RULE\":{\"TYPE\":\"STRING\",\"OPERATOR\":\"regex_match\",\"REFERENCE\":\"[a-z ]{1,30}\"}}]}");
		WAFAppAPI api = WAFAppAPI.getInstance(agentProxy.getWAFApp(), FormatFactory.JSON.newInstance(json));
		agentProxy.getWAFApp().getAppAPIConfiguration().getInstance(agentProxy, APIDefinition.PROTOCOL.HTTP).addAPI(api);

		assertEquals(200, call("GET", "/api/search?q=red%20shoes", null, null).getResponseCode());
		assertRejected(400, "INVALID_HTTP_API_PARAMETER", call("GET", "/api/search?q=1%27%20or%201%3D1", null, null));
		assertRejected(400, "MISSING_MANDATORY_PARAMETER", call("GET", "/api/search", null, null));

		// a literal path is matched before the path pattern /api/users/{id}, whose "fields" parameter it has not
		WAFAppAPI me = WAFAppAPI.getInstance(agentProxy.getWAFApp(), FormatFactory.JSON.newInstance(new JSONObject("{\"PATH\":\"/api/users/me\",\"METHOD\":\"GET\"}")));
		agentProxy.getWAFApp().getAppAPIConfiguration().getInstance(agentProxy, APIDefinition.PROTOCOL.HTTP).addAPI(me);
		assertEquals(200, call("GET", "/api/users/me", null, null).getResponseCode());
		assertRejected(400, "HTTP_API_EXTRA_PARAMETER", call("GET", "/api/users/me?fields=name", null, null));

		JSONObject written = (JSONObject) api.getData(FormatFactory.JSON).getOriginal();
		WAFAppAPI reread = WAFAppAPI.getInstance(agentProxy.getWAFApp(), FormatFactory.JSON.newInstance(written));
		assertEquals("GET /api/search", reread.getKey());
		assertEquals(written.toString(), ((JSONObject) reread.getData(FormatFactory.JSON).getOriginal()).toString());
	}

	@Test
	void systemAuthJWTAuthenticatesAndAuthorizesTheCallingService() throws Exception {
		long now = System.currentTimeMillis();
		assertEquals(200, call("POST", "/internal/sync", "", systemAuth(accountsKeys, "apilayer", now, "127.0.0.1")).getResponseCode());

		assertRejected(401, "SYSTEM_AUTH_TOKEN_NOT_FOUND", call("POST", "/internal/sync", "", null));
		assertRejected(401, "AUTHENTICATION_FAILED", call("POST", "/internal/sync", "", systemAuth(otherKeys, "apilayer", now, "127.0.0.1")));
		assertRejected(401, "SYSTEM_AUTH_TOKEN_EXPIRED", call("POST", "/internal/sync", "", systemAuth(accountsKeys, "apilayer", now - 3600000L, "127.0.0.1")));
		assertRejected(403, "AUTHORIZATION_FAILED", call("POST", "/internal/sync", "", systemAuth(accountsKeys, "billing", now, "127.0.0.1")));
		assertRejected(403, "AUTHORIZATION_FAILED", call("POST", "/internal/sync", "", systemAuth(accountsKeys, "apilayer", now, "10.1.2.3")));

		// a token for another service, re-addressed to this app after signing
		String[] parts = systemAuth(accountsKeys, "billing", now, "127.0.0.1").get("Authorization").substring("SystemAuth ".length()).split("\\.");
		String claims = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8).replace("billing", "apilayer");
		String forged = parts[0] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + "." + parts[2];
		assertRejected(401, "AUTHENTICATION_FAILED", call("POST", "/internal/sync", "", Map.of("Authorization", "SystemAuth " + forged)));
	}

	/**
	 * A system auth token of the service "accounts", made and signed as WAFSystemAuthUtil makes it.
	 */
	private static Map<String, String> systemAuth(KeyPair keys, String audience, long issuedAt, String clientIP) throws Exception {
		String token = JwtGenerator.newBuilder().setAlgorithm(JwtConstants.Algorithm.RS256).setIssuer("accounts").setAudience(audience)
				.setIssuedAt(issuedAt).setClientId(clientIP).build().sign(new RSAAlgorithm(keys.getPrivate()));
		return Map.of("Authorization", "SystemAuth " + token);
	}

	private static void assertRejected(int status, String errorCode, HttpURLConnection connection) throws IOException {
		lastRejection = null;
		assertEquals(status, connection.getResponseCode());
		assertEquals(errorCode, lastRejection);
	}

	private static HttpURLConnection call(String method, String path, String formBody, Map<String, String> headers) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		connection.setRequestMethod(method);
		if (headers != null) {
			headers.forEach(connection::setRequestProperty);
		}
		if (formBody != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(formBody.getBytes(StandardCharsets.UTF_8));
			}
		}
		return connection;
	}
}
