package com.adventnet.iam.security;

import com.zoho.security.cache.CacheConfiguration;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The IAM security filter layer (com.adventnet.iam.security) called as its host filter calls it: an embedded Tomcat 9
 * with a servlet that applies the rules of a file (examples/iam/security.xml, one {@code <url>} per path):
 * <ul>
 * <li>POST /upload: parses the multipart body by the URL's file rules (MultipartParser) and answers the fields and the
 * files (name, detected type, size, SHA-256, and the dimensions of an image, checked by ImageUtil);</li>
 * <li>GET /header: validates the X-Token header by its header rule;</li>
 * <li>GET /report: answers {"revenue":42}, encrypted for the client key named in Waf-Encryption-Id
 * ({@code <server key id>,<client key id>}) when the request names one;</li>
 * <li>GET /limited: counts the requests of each client address in a fixed window in Redis (localhost:6379, database
 * 0) and refuses them (429) past the threshold while the lock holds.</li>
 * </ul>
 * A refused request gets 400 and the layer's error code. The host sits in the layer's package because the filter's
 * entry points (MultipartParser.parse, ResponseUtil) are package-private.
 *
 *   java com.adventnet.iam.security.IAMSecurityExample [port, default 8081]
 *
 * The clients' public keys of the payload encryption come from examples/iam/client-keys.properties.
 */
public class IAMSecurityExample {

	static final Properties CLIENT_KEYS = new Properties();

	/** The host's key store of the payload encryption: the client's public key by its id, from the client keys file. */
	public static class ClientKeyManager implements PayloadEncryptionKeyManager {
		public String getProviderName() { return "example"; } //No I18N
		public String getServerPublicKey(HttpServletRequest request, String serviceId, JSONObject keyMetaData) { return null; }
		public String getServerPrivateKey(HttpServletRequest request, String serviceId, JSONObject keyMetaData) { return null; }
		public JSONArray getServerKeyMeta(HttpServletRequest request) { return null; }
		public String storeClientPublicKey(HttpServletRequest request, String clientId, String serviceId, String clientPublicKey, int expiryTime, JSONObject keyMetaData) { return null; }
		public String getClientPublicKey(HttpServletRequest request, String clientId, JSONObject keyMetaData) {
			return CLIENT_KEYS.getProperty(clientId);
		}
	}

	/** Starts Tomcat with the host on the port (0: a free one, see getConnector().getLocalPort()). */
	public static Tomcat start(Path rulesFile, Path clientKeysFile, int port) throws Exception {
		try (InputStream in = Files.newInputStream(clientKeysFile)) {
			CLIENT_KEYS.load(in);
		}
		Properties properties = new Properties();
		properties.setProperty("payload.encryption.key.manager", ClientKeyManager.class.getName()); //No I18N
		properties.setProperty("enable.reqinfo.file.hash", "true"); //No I18N
		properties.setProperty("cache.pool.FIXED", "0"); //No I18N
		SecurityFilterProperties filterProperties = new SecurityFilterProperties(properties);
		CacheConfiguration cache = filterProperties.getCacheConfigurationList("FIXED").get(0); //No I18N
		Element rules = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(rulesFile.toFile()).getDocumentElement();
		Map<String, ActionRule> urlRules = new HashMap<>();
		NodeList urls = rules.getElementsByTagName("url"); //No I18N
		for (int i = 0; i < urls.getLength(); i++) {
			ActionRule rule = new ActionRule((Element) urls.item(i));
			urlRules.put(rule.getPath(), rule);
		}
		HeaderRule tokenRule = new HeaderRule((Element) rules.getElementsByTagName("header").item(0)) { }; //No I18N
		ThrottlesRule throttlesRule = new ThrottlesRule((Element) rules.getElementsByTagName("throttles").item(0)); //No I18N

		Path baseDir = Files.createTempDirectory("iam-example-tomcat"); //No I18N
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(baseDir.toString());
		tomcat.setPort(port);
		Context context = tomcat.addContext("", baseDir.toAbsolutePath().toString());
		Tomcat.addServlet(context, "host", new HttpServlet() { //No I18N
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				String path = req.getRequestURI();
				ActionRule rule = urlRules.get(path);
				JSONObject answer = new JSONObject();
				try {
					if (path.equals("/upload")) { //No I18N
						Map<String, List<String>> params = new HashMap<>();
						List<UploadedFileItem> items = new ArrayList<>();
						MultipartParser.parse(new SecurityRequestWrapper(req, rule, params), items, params);
						for (UploadedFileItem item : items) {
							JSONObject file = new JSONObject().put("field", item.getFieldName()).put("name", item.getFileName()) //No I18N
									.put("type", item.getContentTypeDetected()).put("size", item.getFileSize()).put("hash", item.getFileHash()) //No I18N
									.put("kept", item.getUploadedFileForValidation().exists()); //No I18N
							if (item.getContentTypeDetected().startsWith("image/")) { //No I18N
								BufferedImage image = ImageUtil.getBufferedImageWithDimensionsCheck(item.getUploadedFileForValidation());
								file.put("width", image.getWidth()).put("height", image.getHeight()); //No I18N
							}
							answer.append("files", file); //No I18N
						}
						answer.put("params", params); //No I18N
					} else if (path.equals("/header")) { //No I18N
						String token = req.getHeader("X-Token"); //No I18N
						if (token != null) { // a request without the header is not validated
							answer.put("token", tokenRule.validate(new SecurityRequestWrapper(req, rule, null), token)); //No I18N
						}
					} else if (path.equals("/limited")) { //No I18N
						DbCacheFixedAccessInfo accessInfo = DbCacheFixedAccessInfo.ACCESSINFO_CACHE.computeIfAbsent(throttlesRule.getKey() + "_" + req.getRemoteAddr(),
								key -> new DbCacheFixedAccessInfo(key, throttlesRule, cache));
						if (accessInfo.tryLock(System.currentTimeMillis(), 1) != null) {
							resp.setStatus(429);
						}
						answer.put("accesses", accessInfo.throttleDurationVsAccessCount); //No I18N
					} else {
						SecurityRequestWrapper request = new SecurityRequestWrapper(req, rule, null);
						boolean encrypt = ResponseUtil.isResponsePayloadEncryptionEnabled();
						HttpServletResponse response = encrypt ? new SecurityResponseWrapper(resp) : resp;
						response.getWriter().write("{\"revenue\":42}"); //No I18N
						response.setContentLength(14);
						if (encrypt) {
							ResponseUtil.encryptResponsePayload(request, (SecurityResponseWrapper) response, filterProperties);
						}
						return;
					}
				} catch (IAMSecurityException e) {
					resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					answer.put("error", e.getErrorCode()); //No I18N
				}
				resp.getWriter().write(answer.toString());
			}
		});
		context.addServletMappingDecoded("/*", "host"); //No I18N
		tomcat.getConnector();
		tomcat.start();
		return tomcat;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		Tomcat tomcat = start(Paths.get("examples/iam/security.xml"), Paths.get("examples/iam/client-keys.properties"), port); //No I18N
		System.out.println("IAM security layer example on http://localhost:" + tomcat.getConnector().getLocalPort() + "/"); //No I18N
		tomcat.getServer().await();
	}
}
