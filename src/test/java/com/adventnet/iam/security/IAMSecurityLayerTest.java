package com.adventnet.iam.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.security.cache.CacheConfiguration;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.roaringbitmap.longlong.Roaring64NavigableMap;
import org.w3c.dom.Element;

import redis.clients.jedis.Jedis;

/**
 * The security filter layer (001, 002) as a host filter calls it in Tomcat: multipart uploads under their URL rule,
 * header rules, payload encryption of a response; then the fixed-window rate-limit locks in Redis, image checks and
 * the IP blacklist.
 */
class IAMSecurityLayerTest {

	static final KeyPair CLIENT_KEYS = keyPair();
	static Tomcat tomcat;
	static int port;
	@TempDir
	static Path dir;

	/** The host's key store of the payload encryption: the client's public key by its id. */
	public static class TestKeyManager implements PayloadEncryptionKeyManager {
		public String getProviderName() { return "test"; }
		public String getServerPublicKey(HttpServletRequest request, String serviceId, JSONObject keyMetaData) { return null; }
		public String getServerPrivateKey(HttpServletRequest request, String serviceId, JSONObject keyMetaData) { return null; }
		public JSONArray getServerKeyMeta(HttpServletRequest request) { return null; }
		public String storeClientPublicKey(HttpServletRequest request, String clientId, String serviceId, String clientPublicKey, int expiryTime, JSONObject keyMetaData) { return null; }
		public String getClientPublicKey(HttpServletRequest request, String clientId, JSONObject keyMetaData) {
			return "client-1".equals(clientId) ? Base64.getEncoder().encodeToString(CLIENT_KEYS.getPublic().getEncoded()) : null;
		}
	}

	@BeforeAll
	static void startHost() throws Exception {
		System.setProperty("security.tempfileupload.dir", dir.resolve("uploads").toString());
		Properties properties = new Properties();
		properties.setProperty("payload.encryption.key.manager", TestKeyManager.class.getName());
		properties.setProperty("enable.reqinfo.file.hash", "true");
		SecurityFilterProperties filterProperties = new SecurityFilterProperties(properties);
		ActionRule uploadRule = new ActionRule(element("<url path='/upload' max-upload-size='64'><file name='doc' max-size='1' mandatory='true'/></url>"));
		ActionRule encryptedRule = new ActionRule(element("<url path='/report' response-payload-encryption='true'/>"));
		HeaderRule tokenRule = new HeaderRule(element("<header name='X-Token' regex='[a-z0-9]{4,16}' split=','/>")) { };

		tomcat = new Tomcat();
		tomcat.setBaseDir(dir.resolve("tomcat").toString());
		tomcat.setPort(0);
		Context context = tomcat.addContext("", dir.toString());
		Tomcat.addServlet(context, "host", new HttpServlet() {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
				JSONObject answer = new JSONObject();
				try {
					if (req.getRequestURI().equals("/upload")) {
						Map<String, List<String>> params = new HashMap<>();
						List<UploadedFileItem> items = new ArrayList<>();
						MultipartParser.parse(new SecurityRequestWrapper(req, uploadRule, params), items, params);
						for (UploadedFileItem item : items) {
							answer.append("files", new JSONObject().put("field", item.getFieldName()).put("name", item.getFileName())
									.put("type", item.getContentTypeDetected()).put("size", item.getFileSize()).put("hash", item.getFileHash())
									.put("kept", item.getUploadedFileForValidation().exists()));
						}
						answer.put("params", params);
					} else if (req.getRequestURI().equals("/header")) {
						answer.put("token", tokenRule.validate(new SecurityRequestWrapper(req, uploadRule, null), req.getHeader("X-Token")));
					} else {
						SecurityRequestWrapper request = new SecurityRequestWrapper(req, encryptedRule, null);
						boolean encrypt = ResponseUtil.isResponsePayloadEncryptionEnabled();
						HttpServletResponse response = encrypt ? new SecurityResponseWrapper(resp) : resp;
						response.getWriter().write("{\"revenue\":42}");
						response.setContentLength(14);
						if (encrypt) {
							ResponseUtil.encryptResponsePayload(request, (SecurityResponseWrapper) response, filterProperties);
						}
						return;
					}
				} catch (IAMSecurityException e) {
					answer.put("error", e.getErrorCode());
				}
				resp.getWriter().write(answer.toString());
			}
		});
		context.addServletMappingDecoded("/*", "host");
		tomcat.getConnector();
		tomcat.start();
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
	}

	@Test
	void responsePayloadIsEncryptedForTheClientKey() throws Exception {
		HttpResponse<String> plain = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/report")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals("{\"revenue\":42}", plain.body());

		HttpResponse<String> encrypted = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/report"))
				.header("Waf-Encryption-Id", "server-1,client-1").build(), HttpResponse.BodyHandlers.ofString());
		String encryptedKey = encrypted.headers().firstValue("Waf-Encryption-Key").orElseThrow();
		Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
		rsa.init(Cipher.DECRYPT_MODE, java.security.KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(CLIENT_KEYS.getPrivate().getEncoded())));
		byte[] key = rsa.doFinal(Base64.getDecoder().decode(encryptedKey));
		assertEquals("{\"revenue\":42}", EncryptUtil.decrypt(encrypted.body(), key));
		assertEquals(String.valueOf(encrypted.body().length()), encrypted.headers().firstValue("Content-Length").orElseThrow());

		HttpResponse<String> unknownClient = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/report"))
				.header("Waf-Encryption-Id", "server-1,client-2").build(), HttpResponse.BodyHandlers.ofString());
		assertEquals("UNABLE_TO_ENCRYPT", new JSONObject(unknownClient.body()).getString("error"));
		assertTrue(unknownClient.headers().firstValue("Waf-Encryption-Key").isEmpty());
	}

	@Test
	void fixedWindowLocksTheKeyPastItsThresholdInRedis() throws Exception {
		String key = "iamtest_" + UUID.randomUUID();
		ThrottlesRule rule = new ThrottlesRule(element("<throttles key='" + key + "'><throttle threshold='3' duration='60000'/></throttles>"));
		CacheConfiguration cache = new CacheConfiguration("FIXED", 4, 2000, 0);
		DbCacheFixedAccessInfo accessInfo = new DbCacheFixedAccessInfo(key, rule, cache);
		long now = System.currentTimeMillis();
		for (int i = 0; i < 3; i++) {
			assertNull(accessInfo.tryLock(now + i, 1));
		}
		assertEquals(3, accessInfo.getAccessCount(60000));
		AccessInfoLock lock = accessInfo.tryLock(now + 3, 1);
		assertNotNull(lock);
		assertTrue(((FixedWindowAccessInfoLock) lock).getViolatedTimeFrame().isTimeInRange(now + 4));
		assertEquals(lock, accessInfo.tryLock(now + 5, 1));
		assertEquals(0, accessInfo.getAccessCount(60000), "a locked key counts no more");
		// a second server sees the count that the first left in Redis
		DbCacheFixedAccessInfo secondServer = new DbCacheFixedAccessInfo(key, rule, cache);
		assertNotNull(secondServer.tryLock(now + 6, 1));
		try (Jedis jedis = new Jedis("localhost", 6379)) {
			assertTrue(Long.parseLong(jedis.get(key + "_60000_" + (now - now % 60000))) >= 4);
			assertTrue(jedis.pttl(key + "_60000_" + (now - now % 60000)) > 0);
		}
	}

	@Test
	void imageDimensionsAndFormatAreChecked() throws Exception {
		File small = dir.resolve("small.png").toFile();
		ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", small);
		assertEquals(10, ImageUtil.getBufferedImageWithDimensionsCheck(small).getWidth());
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
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/upload"))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
		return new JSONObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
	}

	private static JSONObject header(String token) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/header")).header("X-Token", token).build();
		return new JSONObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
	}

	private static Element element(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	private static KeyPair keyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
