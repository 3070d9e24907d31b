package com.zoho.waf.api.protection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zoho.waf.WAFTestSupport;
import com.zoho.waf.api.captcha.Captcha;
import com.zoho.waf.api.captcha.CaptchaProvider;
import com.zoho.waf.core.parser.geoip.ZohoGeoIPParser;

/**
 * Protections of an app behind the WAF filter in Tomcat (configuration: src/test/resources/waf/protection): CSRF,
 * framing and CAPTCHA protections of its APIs, and the app wide HSTS header and geo fence (India, by the geo IP
 * database the test writes, and a branch office by its addresses; requests come through a proxy on this host, which
 * forwards the client address).
 */
class APIProtectionTest {

	@TempDir
	static Path dir;

	private static Tomcat tomcat;
	private static int port;

	@BeforeAll
	static void start() throws Exception {
		Path geoIP = dir.resolve("geoip.csv");
		Files.write(geoIP, ("\"ip_from\",\"ip_to\",\"country_code\",\"country\",\"region\",\"city\",\"latitude\",\"longitude\"\n"
				+ "\"3325256704\",\"3325256959\",\"US\",\"United States\",\"California\",\"San Jose\",\"37.33\",\"-121.89\"\n"
				+ "\"3405803776\",\"3405804031\",\"IN\",\"India\",\"Tamil Nadu\",\"Chennai\",\"13.08\",\"80.27\"\n").getBytes(StandardCharsets.UTF_8));
		System.setProperty(ZohoGeoIPParser.GEOIP_DB_FILE, geoIP.toString());
		tomcat = WAFTestSupport.startShop(dir, Paths.get(APIProtectionTest.class.getResource("/waf/protection").toURI()));
		port = tomcat.getConnector().getLocalPort();
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
		System.clearProperty(ZohoGeoIPParser.GEOIP_DB_FILE);
	}

	@Test
	void csrfTokenMustEchoTheClientIdCookieInTheBody() throws IOException {
		assertEquals(200, post("/transfer", "amount=5&csrf_token=abc123", "_zwaf_client_id=abc123").getResponseCode());
		assertEquals(400, post("/transfer", "amount=5&csrf_token=abc123", null).getResponseCode(), "no client id cookie");
		assertEquals(400, post("/transfer", "amount=5&csrf_token=abc999", "_zwaf_client_id=abc123").getResponseCode(), "another token");
		assertEquals(400, post("/transfer", "amount=5", "_zwaf_client_id=abc123").getResponseCode(), "no token");
		assertEquals(400, post("/transfer?csrf_token=abc123", "amount=5", "_zwaf_client_id=abc123").getResponseCode(), "token in the query string");
	}

	@Test
	void framingProtectionLetsTheGivenOriginsFrameTheResponse() throws IOException {
		HttpURLConnection connection = get("/embed?frame_origin=https://a.example%7Chttps://b.example");
		assertEquals(200, connection.getResponseCode());
		assertEquals("frame-ancestors 'self' https://a.example https://b.example", connection.getHeaderField("Content-Security-Policy").trim());
		assertTrue(connection.getHeaderField("Set-Cookie").startsWith("_zwaf_frame_origin=https://a.example https://b.example"));
		// the origins come back in the cookie on the next requests
		connection = get("/embed");
		connection.setRequestProperty("Cookie", "_zwaf_frame_origin=https://a.example");
		assertEquals(200, connection.getResponseCode());
		assertEquals("frame-ancestors 'self' https://a.example", connection.getHeaderField("Content-Security-Policy").trim());
		assertEquals(400, get("/embed").getResponseCode(), "no origin");
	}

	@Test
	void captchaProtectionWantsTheAnswerOfAChallengeOnce() throws IOException {
		Captcha captcha = CaptchaProvider.generateCAPTCHA(CaptchaProvider.CAPTCHA_PROVIDER.JCAPTCHA);
		String answer = "captcha_digest=" + captcha.getCaptchaDigest() + "&captcha_text=" + captcha.getCaptchaString();
		assertEquals(200, post("/signup", answer, null).getResponseCode());
		assertEquals(400, post("/signup", answer, null).getResponseCode(), "a challenge is answered once");
		captcha = CaptchaProvider.generateCAPTCHA(CaptchaProvider.CAPTCHA_PROVIDER.JCAPTCHA);
		assertEquals(400, post("/signup", "captcha_digest=" + captcha.getCaptchaDigest() + "&captcha_text=wrong1", null).getResponseCode());
		assertEquals(400, post("/signup", "captcha_text=abc", null).getResponseCode(), "no challenge");
	}

	@Test
	void appProtectionsSetHSTSAndFenceTheClientsByCountry() throws IOException {
		HttpURLConnection connection = get("/home");
		assertEquals(200, connection.getResponseCode(), "the local network may call");
		assertEquals("max-age=600; includeSubDomains", connection.getHeaderField("Strict-Transport-Security"));
		assertEquals(200, forwardedFor("203.0.113.7").getResponseCode(), "a client in India");
		assertEquals(403, forwardedFor("198.51.100.7").getResponseCode(), "a client in the United States");
		assertEquals(403, forwardedFor("192.0.2.7").getResponseCode(), "a client of unknown location");
		assertEquals(200, forwardedFor("192.0.2.110").getResponseCode(), "a client at the branch");
	}

	private static HttpURLConnection forwardedFor(String clientIP) throws IOException {
		HttpURLConnection connection = get("/home");
		connection.setRequestProperty("X-Forwarded-For", clientIP);
		return connection;
	}

	private static HttpURLConnection get(String path) throws IOException {
		return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
	}

	private static HttpURLConnection post(String path, String body, String cookie) throws IOException {
		HttpURLConnection connection = get(path);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return connection;
	}
}
