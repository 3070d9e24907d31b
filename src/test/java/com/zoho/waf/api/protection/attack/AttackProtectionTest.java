package com.zoho.waf.api.protection.attack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.waf.WAFTestSupport;
import com.zoho.waf.agent.AppProtection;
import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.protection.CodeInjectionProtector;
import com.zoho.waf.agent.protection.OSCommandInjectionProtector;
import com.zoho.waf.agent.protection.XSSProtector;
import com.zoho.waf.agent.resource.protection.ResourceAttackProtection;
import com.zoho.waf.agent.resource.protection.pathtraversal.PathTraversalProtector;
import com.zoho.waf.agent.resource.protection.sqli.SQLError;
import com.zoho.waf.agent.resource.protection.sqli.SQLInjectionProtector;
import com.zoho.waf.core.attack.AttackMeta;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.instrumentation.WAFInstrumentClassException;
import com.zoho.waf.lib.urlconnection.WAFHttpURLConnectionInterceptor;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wafexample.WafExample;
import wafserver.WafServerStandIn;

/**
 * Attack detection and protection of the WAF in the example host, configured by the WAF server stand-in
 * (waf/attack/app.json: SQL injection, path traversal, XSS, OS command and code injection protections of the app).
 * An attack payload in a parameter is detected with its type when the request comes in; a call of the app that
 * carries it (SQL query, file path, OS command, response content) is refused by its hook, or only reported when
 * its protection does not block; both are exported as events to the Zoho Logs replacement. Outbound URL connections
 * of the app may not reach internal hosts.
 * The hooks are called by a servlet of the app the way the instrumentation hands the calls to them.
 */
class AttackProtectionTest {

	private static final String DB_URL = "jdbc:mariadb://127.0.0.1:3306/test";

	@TempDir
	static Path dir;

	private static WafServerStandIn server;
	private static Tomcat tomcat;
	private static int port;

	@BeforeAll
	static void start() throws Exception {
		Path data = Files.createDirectories(dir.resolve("server/config"));
		for (String name : new String[] { "portal.json", "app.json" }) {
			try (InputStream in = AttackProtectionTest.class.getResourceAsStream("/waf/attack/" + name)) {
				Files.write(data.resolve(name), in.readAllBytes());
			}
		}
		server = new WafServerStandIn(dir.resolve("server"), 0);
		server.start();
		System.setProperty("zohologs.dir", dir.resolve("zohologs").toString());
		System.setProperty("zohologs.service", "shop");
		Properties settings = WAFTestSupport.remoteSettings(server.getServerHost(), dir.resolve("cache"));

		Files.createDirectories(dir.resolve("files"));
		Files.writeString(dir.resolve("files/readme.txt"), "shop files");
		try (Connection connection = DriverManager.getConnection(DB_URL, "root", ""); Statement statement = connection.createStatement()) {
			statement.execute("DROP TABLE IF EXISTS w16c_items");
			statement.execute("CREATE TABLE w16c_items (id VARCHAR(20), name VARCHAR(40))");
			statement.execute("INSERT INTO w16c_items VALUES ('1', 'pen'), ('2', 'ink')");
		}

		tomcat = WafExample.start(Files.createDirectories(dir.resolve("conf")), settings, 0);
		port = tomcat.getConnector().getLocalPort();
		Context context = (Context) tomcat.getHost().findChild("");
		Tomcat.addServlet(context, "guarded", new GuardedCallsServlet());
		context.addServletMappingDecoded("/app/*", "guarded");
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
		server.stop();
		try (Connection connection = DriverManager.getConnection(DB_URL, "root", ""); Statement statement = connection.createStatement()) {
			statement.execute("DROP TABLE w16c_items");
		}
	}

	@Test
	void attackPayloadInAParameterIsDetectedWithItsType() throws IOException {
		assertEquals("attacks=[SQL_INJECTION]", get("/app/echo?q=" + encode("1' or 1=1 -- ")).body);
		assertEquals("attacks=[PATH_TRAVERSAL]", get("/app/echo?q=" + encode("../../etc/passwd")).body);
		assertEquals("attacks=[CROSS_SITE_SCRIPTING]", get("/app/echo?q=" + encode("<script>alert(1)</script>")).body);
		assertEquals("attacks=[OS_COMMAND_INJECTION]", get("/app/echo?q=" + encode("a.txt; cat /etc/hostname")).body);
		assertEquals("attacks=[CODE_INJECTION]", get("/app/echo?q=" + encode("Runtime.getRuntime().exec(\"id\")")).body);
		assertEquals("attacks=[]", get("/app/echo?q=" + encode("blue pens, 2 boxes")).body);
	}

	@Test
	void callsCarryingADetectedPayloadAreRefusedByTheirHooks() throws IOException {
		Response sql = get("/app/sql?id=" + encode("1' or 'a'='a"));
		assertEquals(403, sql.status);
		assertEquals("SQL_INJECTION_ATTACK_BLOCKED", sql.body);
		assertEquals("ink\nattacks=[]", get("/app/sql?id=2").body);

		Response file = get("/app/file?name=" + encode("../../../../etc/hostname"));
		assertEquals(403, file.status);
		assertEquals("PATH_TRAVERSAL_ATTACK_BLOCKED", file.body);
		assertEquals("shop files\nattacks=[]", get("/app/file?name=readme.txt").body);

		Response command = get("/app/cmd?arg=" + encode("hi; cat /etc/hostname"));
		assertEquals(403, command.status);
		assertEquals("OS_COMMAND_INJECTION_ATTACK_BLOCKED", command.body);
		assertEquals("hi\nattacks=[]", get("/app/cmd?arg=hi").body);

		Response page = get("/app/page?comment=" + encode("<script>alert(1)</script>"));
		assertEquals(403, page.status);
		assertEquals("XSS_ATTACK_BLOCKED", page.body);
		assertEquals("<p>nice pen</p>\nattacks=[]", get("/app/page?comment=" + encode("nice pen")).body);

		// the code injection protection only reports: the call goes on, the attack stays on the request
		Response code = get("/app/eval?expr=" + encode("System.exit(1)"));
		assertEquals(200, code.status);
		assertEquals("evaluated System.exit(1)\nattacks=[CODE_INJECTION]", code.body);
	}

	@Test
	void detectedAndBlockedAttacksAreExportedAsEvents() throws Exception {
		assertEquals(403, get("/app/sql?id=" + encode("7' or 'b'='b")).status);
		JSONObject detected = waitForEvent("API_ACCESS", "attack_payload", "7' or 'b'='b");
		assertEquals("SQL Injection Attempt", detected.getString("name"));
		assertEquals("SQL_INJECTION", detected.getString("attack"));
		assertEquals("PARAM:id", detected.getString("attack_payload_carrier"));
		assertFalse(detected.getBoolean("attack_blocked"));
		JSONObject blocked = waitForEvent("API_RESOURCE_ACCESS", "attack_payload", "7' or 'b'='b");
		assertEquals("SQL Injection Attack", blocked.getString("name"));
		assertEquals("SQL_INJECTION", blocked.getString("attack"));
		assertTrue(blocked.getBoolean("attack_blocked"));
		assertEquals("DB", blocked.getString("resource_type"));
		assertEquals("SELECT name FROM w16c_items WHERE id = ? or ?=?", blocked.getString("db_query"));

		// an input not taken for an attack that breaks the query: the database's syntax error is reported
		assertEquals(500, get("/app/sql?id=" + encode("2'")).status);
		JSONObject error = waitForEvent("API_RESOURCE_ACCESS", "db_query", "SELECT name FROM w16c_items WHERE id = ?'");
		assertEquals("SQL Injection Attempt", error.getString("name"));
		assertEquals("ERROR", error.getString("resource_access_status"));
		assertEquals("1064", error.getString("db_error_code"));

		assertEquals(200, get("/app/echo?cmd=" + encode("x && reboot")).status);
		assertEquals("OS Command Injection Attempt", waitForEvent("API_ACCESS", "attack_payload", "x && reboot").getString("name"));
	}

	@Test
	void traversalInTheRequestPathIsBlockedByTheFilter() throws IOException {
		assertEquals(400, get("/app/a/../echo").status);
		assertEquals(200, get("/app/echo").status);
	}

	@Test
	void outboundConnectionToAnInternalHostIsRefused() throws IOException {
		// addresses of this machine or its private networks, written as addresses
		for (String internal : new String[] { "http://127.0.0.1:" + port + "/hello", "http://10.1.2.3/admin", "http://169.254.169.254/latest/meta-data" }) {
			Response response = get("/app/fetch?url=" + encode(internal));
			assertEquals(403, response.status, internal);
			assertEquals("INTERNAL_HOST_ACCESS_DENIED", response.body, internal);
		}
		// a local name
		assertEquals(403, get("/app/fetch?url=" + encode("http://localhost:" + port + "/hello")).status);
		// an outside address is let through (the app's call goes through a proxy on this machine: our own Tomcat)
		Response external = get("/app/fetch?url=" + encode("http://203.0.113.7/app/echo"));
		assertEquals(200, external.status);
		assertEquals("attacks=[]\nattacks=[]", external.body);
	}

	/** The app behind the WAF: each path makes one guarded call, handed to the WAF hook first, then reports the attacks the WAF found on the request. */
	static class GuardedCallsServlet extends HttpServlet {

		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			String result;
			try {
				result = call(request.getPathInfo(), request);
			} catch (AttackProtectionException e) {
				response.setStatus(403);
				response.getWriter().write(e.getErrorCode().getMessage());
				return;
			} catch (WAFInstrumentClassException e) {
				response.setStatus(403);
				response.getWriter().write(e.getCause().getMessage());
				return;
			} catch (Exception e) {
				throw new IOException(e);
			}
			List<String> attacks = new ArrayList<>();
			for (AttackMeta attackMeta : AttackMeta.values()) {
				if (WAFAPITransaction.getInstance().getTrackedAttacks(attackMeta) != null) {
					attacks.add(attackMeta.name());
				}
			}
			response.getWriter().write((result != null ? result + "\n" : "") + "attacks=" + attacks);
		}

		private String call(String path, HttpServletRequest request) throws Exception {
			WAFAgentProxy agentProxy = WAFAgentProxy.getInstance();
			AppProtection protection = agentProxy.getWAFApp().getAppProtection();
			switch (path) {
				case "/sql":
					String query = "SELECT name FROM w16c_items WHERE id = '" + request.getParameter("id") + "'";
					SQLInjectionProtector sqlProtector = new SQLInjectionProtector(agentProxy, (ResourceAttackProtection) protection.getSQLInjectionProtection().getAttackProtection(), query);
					sqlProtector.protectBefore();
					try (Connection connection = DriverManager.getConnection(DB_URL, "root", ""); Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery(query)) {
						sqlProtector.protectAfter(null);
						StringBuilder names = new StringBuilder();
						while (rows.next()) {
							names.append(rows.getString(1));
						}
						return names.toString();
					} catch (SQLException e) {
						sqlProtector.protectAfter(new SQLError(e));
						throw e;
					}
				case "/file":
					String file = dir.resolve("files") + "/" + request.getParameter("name");
					new PathTraversalProtector(agentProxy, (ResourceAttackProtection) protection.getPathTraversalProtection().getAttackProtection(), file).protectBefore();
					return Files.readString(Path.of(file));
				case "/cmd":
					String command = "echo " + request.getParameter("arg");
					new OSCommandInjectionProtector(agentProxy, protection.getOsCommandInjectionProtection().getAttackProtection(), command).protectBefore();
					Process process = new ProcessBuilder("sh", "-c", command).start();
					return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
				case "/eval":
					String code = request.getParameter("expr");
					CodeInjectionProtector codeProtector = new CodeInjectionProtector(agentProxy, protection.getCodeInjectionProtection().getAttackProtection(), code);
					codeProtector.protectBefore();
					codeProtector.protectAfter(null);
					return "evaluated " + code;
				case "/page":
					String html = "<p>" + request.getParameter("comment") + "</p>";
					new XSSProtector(agentProxy, protection.getXSSProtection().getAttackProtection()).protect(WAFAPITransaction.getInstance().getCurrentRequest(), html);
					return html;
				case "/fetch":
					HttpURLConnection connection = (HttpURLConnection) new URL(request.getParameter("url"))
							.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
					Map<String, Object> params = new HashMap<>();
					params.put("HttpRequest", connection);
					new WAFHttpURLConnectionInterceptor().call(params);
					return read(connection).trim();
				default:
					return null;
			}
		}
	}

	/** The event of the given type and field value the WAF exported to the Zoho Logs replacement. */
	private static JSONObject waitForEvent(String type, String field, String value) throws Exception {
		Path eventLog = dir.resolve("zohologs/shop/event.log");
		for (int i = 0; i < 100; i++) {
			if (Files.exists(eventLog)) {
				for (String line : Files.readAllLines(eventLog, StandardCharsets.UTF_8)) {
					JSONObject event = new JSONObject(line);
					if (type.equals(event.getString("type")) && value.equals(event.optString(field))) {
						return event;
					}
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type + " event with " + field + " " + value);
	}

	private static final class Response {
		final int status;
		final String body;

		Response(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}

	private static Response get(String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		int status = connection.getResponseCode();
		return new Response(status, status < 400 ? read(connection) : readError(connection));
	}

	private static String read(HttpURLConnection connection) throws IOException {
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String readError(HttpURLConnection connection) throws IOException {
		try (InputStream in = connection.getErrorStream()) {
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
