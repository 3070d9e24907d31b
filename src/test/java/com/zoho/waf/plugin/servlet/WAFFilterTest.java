package com.zoho.waf.plugin.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zoho.waf.WAFTestSupport;

/**
 * The WAF filter in a servlet container, configured by a WAF properties file and the local configuration of the
 * app (one http API with a parameter rule, the address of its proxy): requests of the API with valid input reach the
 * servlet, others are refused; the servlet sees the client address the proxy forwarded.
 */
class WAFFilterTest {

	@TempDir
	static Path dir;

	private static Tomcat tomcat;
	private static int port;

	@BeforeAll
	static void startContainer() throws Exception {
		Path conf = Files.createDirectories(dir.resolve("conf/apis"));
		Files.write(conf.resolve("hello.xml"), ("<apis>"
				+ "<app-http-api NAME=\"hello\" PATH=\"/hello\" METHOD=\"GET\">"
				+ "<PARAM NAME=\"name\"><RULE TYPE=\"STRING\" OPERATOR=\"regex_match\" REFERENCE=\"[a-z]+\"/></PARAM>"
				+ "</app-http-api></apis>").getBytes(StandardCharsets.UTF_8));
		// requests from this host are forwarded by a proxy
		Files.write(dir.resolve("conf/app.xml"), "<app NAME=\"shop\"><CONFIGURATION NAME=\"proxy.ips\" VALUE=\"127.0.0.1\"/></app>"
				.getBytes(StandardCharsets.UTF_8));
		tomcat = WAFTestSupport.startShop(dir, dir.resolve("conf"), new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				response.getWriter().write("hello " + request.getParameter("name") + " from " + request.getRemoteAddr());
			}
		});
		port = tomcat.getConnector().getLocalPort();
	}

	@AfterAll
	static void stopContainer() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	@Test
	void requestWithValidParameterReachesTheApp() throws IOException {
		HttpURLConnection connection = get("/hello?name=bob");
		assertEquals(200, connection.getResponseCode());
		assertEquals("hello bob from 127.0.0.1", read(connection));
	}

	@Test
	void clientAddressOfAProxiedRequestIsTheForwardedOne() throws IOException {
		HttpURLConnection connection = get("/hello?name=bob");
		connection.setRequestProperty("X-Forwarded-For", "203.0.113.5, 127.0.0.1");
		assertEquals("hello bob from 203.0.113.5", read(connection));
		connection = get("/hello?name=bob");
		connection.setRequestProperty("X-Forwarded-For", "not-an-ip");
		assertEquals("hello bob from 127.0.0.1", read(connection));
	}

	@Test
	void requestsFailingValidationAreRefused() throws IOException {
		assertEquals(400, get("/hello?name=Bob1").getResponseCode());
		assertEquals(400, get("/hello?name=bob&extra=1").getResponseCode());
		assertEquals(404, get("/unknown").getResponseCode());
	}

	private static String read(HttpURLConnection connection) throws IOException {
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static HttpURLConnection get(String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		connection.setRequestMethod("GET");
		return connection;
	}
}
