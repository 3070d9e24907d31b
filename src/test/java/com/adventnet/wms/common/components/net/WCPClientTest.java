package com.adventnet.wms.common.components.net;

import com.adventnet.wms.common.components.net.callback.WCPResponseCBListener;
import com.adventnet.wms.common.components.net.servlet.WCPFuture;
import com.adventnet.wms.common.components.net.servlet.WCPRequest;
import com.adventnet.wms.common.components.net.servlet.WCPResponse;
import com.adventnet.wms.common.components.net.servlet.WCPServlet;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import wmsserver.WmsServerStandIn;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The WCP cluster client against the WMS server stand-in: the pool gets its seeds and access token from the
 * admin URL, connects its WCPBIOClientConn over WCPWebSocketV13, sends requests and data, serves the
 * server's callback requests with the mapped WCP servlets and reconnects when the server drops it.
 */
public class WCPClientTest {

    static WmsServerStandIn server;

    /** A WCP servlet the server calls: answers the "word" parameter in upper case. */
    public static class UpperServlet implements WCPServlet {
        @Override
        public void wcpService(WCPRequest req, WCPResponse res) throws Exception {
            res.setResponseData(req.getParam("word").toUpperCase() + "|" + req.getData());
            res.sendResponse();
        }
    }

    /** A WCP servlet that fails on every call. */
    public static class FailingServlet implements WCPServlet {
        @Override
        public void wcpService(WCPRequest req, WCPResponse res) throws Exception {
            throw new IllegalStateException("servlet failed");
        }
    }

    @BeforeAll
    static void start() throws Exception {
        server = new WmsServerStandIn(0, "token-wcp-1");
        assertTrue(WCPAPIDispatcher.initialize());
        new WCPClientConnPoolConfig("pool1", "ctx1", "prd1", "api1")
                .setAdminURL(server.getAdminURL()).setBuildLog("build-1").setPort(server.getPort()).create();
        Properties servlets = new Properties();
        servlets.setProperty("test/upper", UpperServlet.class.getName());
        servlets.setProperty("test/fail", FailingServlet.class.getName());
        assertTrue(WCPAPIDispatcher.loadServlets(servlets));
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static WCPResponse echo(String word) throws Exception {
        WCPRequest req = new WCPRequest("echo/test");
        req.addParam("word", word);
        req.setData("body-" + word);
        CompletableFuture<WCPResponse> heard = new CompletableFuture<>();
        WCPFuture future = WCPAPIDispatcher.sendRequest("pool1", req, new WCPResponseCBListener() {
            @Override
            public void onResponse(WCPRequest request, WCPResponse response) {
                heard.complete(response);
            }

            @Override
            public void onError(WCPRequest request, WCPResponse response) {
                heard.complete(response);
            }
        });
        WCPResponse res = future.get();
        assertSame(res, heard.get(5, TimeUnit.SECONDS));
        return res;
    }

    @Test
    void requestDataCallbackAndReconnect() throws Exception {
        // request and response: seeds and token from the admin URL, then the websocket session
        WCPResponse res = echo("alpha");
        assertEquals("200", res.getResponseCode(), res.getResponseStr());
        JSONObject asReceived = new JSONObject(res.getResponseData());
        assertEquals("echo/test", asReceived.getString("uri"));
        assertEquals("alpha", asReceived.getJSONObject("param").getString("word"));
        assertEquals("body-alpha", asReceived.getString("data"));
        assertEquals("echo/test", res.getHeader("x-wcp-servlet-name"));
        assertEquals(1, server.sessionCount());

        // data packets reach the server with their type
        WCPAPIDispatcher.sendData("pool1", 3, "{\"n\":1}");
        long until = System.currentTimeMillis() + 5000;
        while (server.received().isEmpty() && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        assertEquals(1, server.received().size());
        JSONObject data = server.received().get(0);
        assertEquals("pool1", data.getString("pool"));
        assertEquals(3, data.getInt("dataType"));
        assertEquals("{\"n\":1}", data.getString("data"));

        // callback requests from the server go to the mapped servlet; unmapped uris to the default servlet
        JSONObject answer = server.callback("test/upper", Map.of("word", "abc"), "payload", 5000);
        assertEquals("200", answer.getString("code"));
        assertEquals("ABC|payload", answer.getString("data"));
        JSONObject fallback = server.callback("no/such/servlet", Map.of(), null, 5000);
        assertEquals("WCP DefaultServlet", fallback.getString("data"));
        JSONObject failed = server.callback("test/fail", Map.of("word", "abc"), null, 5000);
        assertEquals("500", failed.getString("code"));
        assertEquals("ServletException", failed.getString("res_str"));

        // the server drops the session: the connection reconnects and requests go through again
        server.dropSessions();
        assertEquals(0, server.sessionCount());
        until = System.currentTimeMillis() + 20000;
        while (server.sessionCount() == 0 && System.currentTimeMillis() < until) {
            Thread.sleep(100);
        }
        assertEquals(1, server.sessionCount());
        WCPResponse again = echo("beta");
        assertEquals("200", again.getResponseCode());
        assertEquals("beta", new JSONObject(again.getResponseData()).getJSONObject("param").getString("word"));
    }

    @Test
    void aPoolCreatedWithItsPortConnectsThere() throws Exception {
        WmsServerStandIn other = new WmsServerStandIn(0, "token-dep");
        try {
            WCPConfManager.setAccessToken("api-dep", "token-dep");
            WCPAPIDispatcher.createWCPConnPool("pool-dep", "ctx-dep", "prd-dep", "api-dep", 1000, 30, WCPConfManager.getWCPURI(), other.getPort(), 300, 3);
            WCPAPIDispatcher.setSeedList("pool-dep", List.of("127.0.0.1"));
            WCPRequest req = new WCPRequest("echo/test");
            req.setTimeOut(5);
            assertEquals("200", WCPAPIDispatcher.sendRequest("pool-dep", req, null).get().getResponseCode());
            assertEquals(1, other.sessionCount());
        } finally {
            other.stop();
        }
    }

    @Test
    void wrongTokenAndUnknownPoolAreRefused() throws Exception {
        WmsServerStandIn other = new WmsServerStandIn(0, "token-other");
        try {
            // api2 holds a token the server does not accept: the handshake is refused, the request times out
            WCPConfManager.setAccessToken("api2", "not-the-token");
            new WCPClientConnPoolConfig("pool2", "ctx2", "prd2", "api2")
                    .setAdminURL(other.getAdminURL()).setBuildLog("build-1").setPort(other.getPort()).create();
            WCPRequest req = new WCPRequest("echo/test");
            req.setTimeOut(2);
            WCPFuture future = WCPAPIDispatcher.sendRequest("pool2", req, null);
            assertEquals("408", future.get().getResponseCode());
            assertEquals(0, other.sessionCount());
        } finally {
            other.stop();
        }
        assertThrows(Exception.class, () -> WCPAPIDispatcher.sendRequest("no-such-pool", new WCPRequest("x"), null));
    }
}
