package com.adventnet.wms.common;

import com.adventnet.wms.common.exception.WMSCommunicationException;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import static org.junit.jupiter.api.Assertions.*;

class HttpConnectionTest {

    static HttpServer server;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // answers in wrapped data what it received: method, query parameters, header, body
        server.createContext("/echo", ex -> {
            Hashtable<String, Object> reply = new Hashtable<>();
            reply.put("method", ex.getRequestMethod());
            Hashtable<String, String> params = new Hashtable<>();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
            reply.put("params", params);
            String token = ex.getRequestHeaders().getFirst("X-Token");
            if (token != null) {
                reply.put("token", token);
            }
            reply.put("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = HttpDataWraper.getString(reply).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.createContext("/gone", ex -> {
            ex.sendResponseHeaders(204, -1);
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
    void getPostPutDeleteDecodeTheWrappedResponse() throws Exception {
        HttpConnection get = new HttpConnection(base + "/echo");
        get.addParameter("ids", new ArrayList<>(Arrays.asList(1, 2)));
        get.addParameter("name", "a b&c");
        get.addHeader("X-Token", "t1");
        Hashtable got = (Hashtable) get.doGet();
        assertEquals(200, get.getStatusCode());
        assertEquals("GET", got.get("method"));
        assertEquals("t1", got.get("token"));
        Hashtable params = (Hashtable) got.get("params");
        // parameters travel wrapped: the server reads them back as the values given
        assertEquals(Arrays.asList(1, 2), HttpDataWraper.getObject((String) params.get("ids")));
        assertEquals("a b&c", HttpDataWraper.getObject((String) params.get("name")));

        Hashtable posted = (Hashtable) new HttpConnection(base + "/echo").doPost("{\"k\":1}", new Hashtable());
        assertEquals("POST", posted.get("method"));
        assertEquals("{\"k\":1}", posted.get("body"));

        Hashtable put = (Hashtable) new HttpConnection(base + "/echo").doPut("new value", new Hashtable());
        assertEquals("PUT", put.get("method"));
        assertEquals("new value", put.get("body"));

        Hashtable deleteParams = new Hashtable();
        deleteParams.put("id", "7");
        Hashtable deleted = (Hashtable) new HttpConnection(base + "/echo").doDelete(deleteParams, null);
        assertEquals("DELETE", deleted.get("method"));
        assertEquals("7", ((Hashtable) deleted.get("params")).get("id"));

        // no body: the text as it came (empty), not a decoding error
        HttpConnection gone = new HttpConnection(base + "/gone");
        assertEquals("", gone.doDelete());
        assertEquals(204, gone.getStatusCode());
    }

    @Test
    void errorStatusAndUnreachableServerThrowCommunicationErrors() throws Exception {
        HttpConnection missing = new HttpConnection(base + "/missing");
        assertThrows(WMSCommunicationException.class, missing::doGet);
        assertEquals(404, missing.getStatusCode());

        int freePort;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            freePort = s.getLocalPort();
        }
        WMSCommunicationException e = assertThrows(WMSCommunicationException.class,
                () -> new HttpConnection("http://127.0.0.1:" + freePort + "/x?secret=1").doPost("a", new Hashtable()));
        assertFalse(e.getMessage().contains("secret"), e.getMessage());
    }
}
