package com.adventnet.iam.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.roaringbitmap.longlong.Roaring64NavigableMap;
import org.xml.sax.InputSource;

import com.zoho.security.cache.CacheConfiguration;

import redis.clients.jedis.Jedis;

/**
 * The security filter layer (001, 002) as a host filter calls it, in the example's host (IAMSecurityExample): multipart
 * uploads under their URL rule, header rules, payload encryption of a response, the fixed-window rate limit in Redis;
 * then image checks and the IP blacklist.
 */
class IAMSecurityLayerTest {

	static final String THROTTLES_KEY = "iamtest_" + UUID.randomUUID();
	static KeyPair clientKeys;
	static Tomcat tomcat;
	static int port;
	@TempDir
	static Path dir;

	@BeforeAll
	static void startHost() throws Exception {
		System.setProperty("security.tempfileupload.dir", dir.resolve("uploads").toString());
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		clientKeys = generator.generateKeyPair();
		Files.writeString(dir.resolve("client-keys.properties"), "client-1=" + Base64.getEncoder().encodeToString(clientKeys.getPublic().getEncoded()));
		// the example's rules under a throttles key of this run: Redis keeps the counts of other runs
		Files.writeString(dir.resolve("security.xml"), Files.readString(Paths.get("examples/iam/security.xml")).replace("key=\"iam-example\"", "key=\"" + THROTTLES_KEY + "\""));
		tomcat = IAMSecurityExample.start(dir.resolve("security.xml"), dir.resolve("client-keys.properties"), 0);
		port = tomcat.getConnector().getLocalPort();
	}

	@AfterAll
	static void stopHost() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	@Test
	void multipartUploadsAreKeptUnderTheirURLRule() throws Exception {
		JSONObject ok = upload("doc", "notes.txt", "hello, world\n".getBytes(StandardCharsets.UTF_8), "comment", "first");
		JSONObject file = ok.getJSONArray("files").getJSONObject(0);
		assertEquals("doc", file.getString("field"));
		assertEquals("notes.txt", file.getString("name"));
		assertEquals("text/plain", file.getString("type"));
		assertEquals(13, file.getLong("size"));
		assertEquals("853ff93762a06ddbf722c4ebe9ddd66d8f63ddaea97f521c3ecc20da7c976020", file.getString("hash"));
		assertTrue(file.getBoolean("kept"));
		assertEquals("first", ok.getJSONObject("params").getJSONArray("comment").getString(0));

		assertEquals("FILE_SIZE_MORE_THAN_ALLOWED_SIZE", upload("doc", "big.bin", new byte[2048], null, null).getString("error"));
		assertEquals("UPLOAD_RULE_NOT_CONFIGURED", upload("other", "a.txt", "x".getBytes(), null, null).getString("error"));
		assertEquals("LESS_THAN_MIN_OCCURANCE", upload(null, null, null, "comment", "no file").getString("error"));
	}

	@Test
	void headerRuleValidatesEachSplitValue() throws Exception {
		assertEquals("beta", header("alpha1,beta").getString("token"));
		assertEquals("PATTERN_NOT_MATCHED", header("alpha1,be ta").getString("error"));
		assertEquals("PATTERN_NOT_MATCHED", header("abc").getString("error"));
		assertEquals("{}", send(request("/header")).body());
	}

	@Test
	void responsePayloadIsEncryptedForTheClientKey() throws Exception {
		assertEquals("{\"revenue\":42}", send(request("/report")).body());

		HttpResponse<String> encrypted = send(request("/report").header("Waf-Encryption-Id", "server-1,client-1"));
		String encryptedKey = encrypted.headers().firstValue("Waf-Encryption-Key").orElseThrow();
		Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
		rsa.init(Cipher.DECRYPT_MODE, clientKeys.getPrivate());
		byte[] key = rsa.doFinal(Base64.getDecoder().decode(encryptedKey));
		assertEquals("{\"revenue\":42}", EncryptUtil.decrypt(encrypted.body(), key));
		assertEquals(String.valueOf(encrypted.body().length()), encrypted.headers().firstValue("Content-Length").orElseThrow());

		HttpResponse<String> unknownClient = send(request("/report").header("Waf-Encryption-Id", "server-1,client-2"));
		assertEquals("UNABLE_TO_ENCRYPT", new JSONObject(unknownClient.body()).getString("error"));
		assertTrue(unknownClient.headers().firstValue("Waf-Encryption-Key").isEmpty());
	}

	@Test
	void fixedWindowRefusesTheClientPastItsThresholdInRedis() throws Exception {
		long left = 60000 - System.currentTimeMillis() % 60000;
		if (left < 1000) {
			Thread.sleep(left); // the requests keep to one window
		}
		long now = System.currentTimeMillis();
		for (int i = 1; i <= 3; i++) {
			HttpResponse<String> response = send(request("/limited"));
			assertEquals(200, response.statusCode());
			assertEquals(i, new JSONObject(response.body()).getJSONObject("accesses").getInt("60000"));
		}
		DbCacheFixedAccessInfo accessInfo = DbCacheFixedAccessInfo.ACCESSINFO_CACHE.get(THROTTLES_KEY + "_127.0.0.1");
		assertEquals(3, accessInfo.getAccessCount(60000));
		assertEquals(429, send(request("/limited")).statusCode());
		AccessInfoLock lock = accessInfo.getLock();
		assertTrue(((FixedWindowAccessInfoLock) lock).getViolatedTimeFrame().isTimeInRange(now));
		assertEquals(429, send(request("/limited")).statusCode());
		assertEquals(lock, accessInfo.getLock());
		assertEquals(0, accessInfo.getAccessCount(60000), "a locked key counts no more");
		// a second server sees the count that the first left in Redis
		assertNotNull(new DbCacheFixedAccessInfo(accessInfo.throttlesKey, accessInfo.throttlesRule, accessInfo.cacheConfiguration).tryLock(now, 1));
		String redisKey = accessInfo.throttlesKey + "_60000_" + (now - now % 60000);
		try (Jedis jedis = new Jedis("localhost", 6379)) {
			assertTrue(Long.parseLong(jedis.get(redisKey)) >= 4);
			assertTrue(jedis.pttl(redisKey) > 0);
		}
	}

	@Test
	void eachThrottleSyncsItsCountWithRedisByItsOwnRule() throws Exception {
		String key = "iamtest_rules_" + UUID.randomUUID();
		ThrottlesRule rule = new ThrottlesRule(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
				"<throttles key=\"" + key + "\"><throttle threshold=\"1000\" duration=\"3600000\"/><throttle threshold=\"10\" duration=\"60000\"/></throttles>")))
				.getDocumentElement());
		DbCacheFixedAccessInfo accessInfo = new DbCacheFixedAccessInfo(key, rule, new CacheConfiguration("iamtest", 10, 2000, 0));
		long now = System.currentTimeMillis();
		for (int i = 0; i < 5; i++) {
			assertEquals(null, accessInfo.tryLock(now, 1));
		}
		try (Jedis jedis = new Jedis("localhost", 6379)) {
			assertEquals("5", jedis.get(key + "_60000_" + (now - now % 60000)));
		}
	}

	@Test
	void imageDimensionsAndFormatAreChecked() throws Exception {
		File small = dir.resolve("small.png").toFile();
		ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", small);
		assertEquals(10, upload("doc", "small.png", Files.readAllBytes(small.toPath()), null, null).getJSONArray("files").getJSONObject(0).getInt("width"));
		assertEquals("IMAGE_DIMENSIONS_EXCEEDED", assertThrows(IAMSecurityException.class, () -> ImageUtil.getBufferedImageWithDimensionsCheck(small, 99)).getErrorCode());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		String dataURI = "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
		assertEquals(3, ImageUtil.getBufferedImageWithDimensionsCheck(dataURI).getHeight());
		assertEquals("UNSUPPORTED_IMAGE_FORMAT", assertThrows(IAMSecurityException.class,
				() -> ImageUtil.getBufferedImageWithDimensionsCheck("data:image/png;base64," + Base64.getEncoder().encodeToString("not an image".getBytes()))).getErrorCode());
	}

	@Test
	void blacklistHoldsPublicIPv4AddressesOnly() {
		IPBlacklistUtil.torIPBitMap = new Roaring64NavigableMap();
		IPBlacklistUtil.torIPBitMap.addLong(IPUtil.IP_LONG("203.0.113.7"));
		IPBlacklistUtil.torIPBitMap.addLong(IPUtil.IP_LONG("10.1.2.3"));
		assertTrue(IPBlacklistUtil.isBlacklistedIP("203.0.113.7"));
		assertFalse(IPBlacklistUtil.isBlacklistedIP("203.0.113.8"));
		assertFalse(IPBlacklistUtil.isBlacklistedIP("10.1.2.3"), "private addresses are never blacklisted");
		assertFalse(IPBlacklistUtil.isBlacklistedIP("2001:db8::1"));
	}

	private static JSONObject upload(String field, String fileName, byte[] content, String param, String value) throws Exception {
		String boundary = "b" + UUID.randomUUID();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (param != null) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param + "\"\r\n\r\n" + value + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		if (field != null) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(content);
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return new JSONObject(send(request("/upload").header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))).body());
	}

	private static JSONObject header(String token) throws Exception {
		return new JSONObject(send(request("/header").header("X-Token", token)).body());
	}

	private static HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
	}

	private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
