package com.zoho.url;

import com.sun.net.httpserver.HttpServer;
import com.zoho.url.connection.ZADefaultURLConnection;
import com.zoho.url.connection.ZAMultipartEntity;
import com.zoho.url.connection.ZAPayloadURLConnection;
import com.zoho.url.connection.ZAPostBodyURLConnection;
import com.zoho.url.connection.ZAURLConnectionResponse;
import com.zoho.url.parameter.ZAURLPayload;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class ZAURLConnectionTest {

    static HttpServer server;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String reply = ex.getRequestMethod() + "|" + ex.getRequestURI().getRawQuery() + "|" + ex.getRequestHeaders().getFirst("X-Token")
                    + "|" + ex.getRequestHeaders().getFirst("Content-Type") + "|" + body;
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.createContext("/missing", ex -> {
            byte[] out = "no such page".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(404, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void getWithUrlParamsAndHeaders() throws Exception {
        ZADefaultURLConnection conn = new ZADefaultURLConnection(false, false, base + "/echo", 5000, "GET");
        conn.addUrlParam("q", "a b&c");
        conn.addHeaderParam("X-Token", "t1");
        ZAURLConnectionResponse response = conn.invokeUrl();
        assertEquals(200, response.getResponseCode());
        assertEquals("GET|q=a+b%26c|t1|null|", response.getResponseAsString());
        conn.close();
    }

    @Test
    void postBodyAndPayload() throws Exception {
        ZAPostBodyURLConnection post = new ZAPostBodyURLConnection(false, false, base + "/echo", 5000, "POST");
        post.addBodyParam("name", "Ann Lee");
        post.addBodyParam("city", "Pune");
        assertEquals("POST|null|null|application/x-www-form-urlencoded|name=Ann+Lee&city=Pune", post.invokeUrl().getResponseAsString());

        ZAPayloadURLConnection payload = new ZAPayloadURLConnection(false, false, base + "/echo", 5000, "POST");
        payload.setPayLoad(new ZAURLPayload(0, "{\"a\":1}"));
        assertEquals("POST|null|null|application/json|{\"a\":1}", payload.invokeUrl().getResponseAsString());
    }

    @Test
    void multipartPostSendsFileAndParams(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("data.csv"), "id,name\n1,Ann\n");
        ZAPostBodyURLConnection post = new ZAPostBodyURLConnection(false, false, base + "/echo", 5000, "POST");
        post.addBodyParam("table", "people");
        post.setMultipartEntity(new ZAMultipartEntity[]{
                new ZAMultipartEntity(file.toFile(), "UTF-8", "text/csv", "form-data; name=\"file\"; filename=\"data.csv\"", null, null)});
        String reply = post.invokeUrl().getResponseAsString();
        assertTrue(reply.startsWith("POST|null|null|multipart/form-data; boundary="), reply);
        assertTrue(reply.contains("name=\"table\"") && reply.contains("people"), reply);
        assertTrue(reply.contains("filename=\"data.csv\"") && reply.contains("Content-Type: text/csv; charset=UTF-8") && reply.contains("id,name\n1,Ann"), reply);
        // each value ends right at the next boundary
        assertTrue(reply.contains("\r\n\r\npeople\r\n--") && reply.contains("\r\n\r\nid,name\n1,Ann\n\r\n--"), reply);
    }

    @Test
    void errorStatusAndExternalUrlRule() throws Exception {
        ZAURLConnectionResponse missing = new ZADefaultURLConnection(false, false, base + "/missing", 5000, "GET").invokeUrl();
        assertEquals(404, missing.getResponseCode());
        assertEquals("no such page", missing.getResponseAsString());

        Exception e = assertThrows(Exception.class, () -> new ZADefaultURLConnection(false, true, base + "/echo", 5000, "GET").invokeUrl());
        assertEquals("Proxy must be given for external url", e.getMessage());
    }
}
