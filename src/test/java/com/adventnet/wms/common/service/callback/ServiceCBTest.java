package com.adventnet.wms.common.service.callback;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.WmsService;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import wmsserver.WmsServerStandIn;

import java.util.Hashtable;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Service callbacks: ServiceCBManager registers a listener with the WMS engine (the stand-in) over the WCP
 * service-callback pool; the engine's callback reaches ServiceCBServlet, which hands it to ServiceCBManager,
 * which runs the listener and sends its answer back. The pool uses WCP's default port, 7070.
 */
class ServiceCBTest {

    static WmsServerStandIn server;

    static class OrderListener extends AbsServiceCBListener {
        OrderListener(String name) {
            super(new WmsService("shop"), WMSServiceCBConstants.Category.WMS, name, 2);
        }

        @Override
        public void handle(WMSServiceCBEvent event, ServiceCBResponse response) {
            if ("fail".equals(event.getOpr())) {
                throw new IllegalStateException("listener failed");
            }
            Hashtable<String, String> data = new Hashtable<>();
            data.put("handled", event.getOpr());
            data.put("engine", event.getEngine());
            data.put("prd", event.getPrd());
            response.setResponseData(data);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        server = new WmsServerStandIn(7070, "token-scb");
        System.setProperty("scbn.adminurl", server.getAdminURL());
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void callbackReachesTheRegisteredListenerAndItsAnswerGoesBack() throws Exception {
        assertTrue(ServiceCBManager.registerListener("WMS", new OrderListener("orders"), "build-1", false));

        JSONObject answer = server.serviceCallback("WMS", "orders", "created", 10000);
        assertEquals("200", answer.getString("code"));
        Hashtable data = (Hashtable) HttpDataWraper.getObject(answer.getString("data"));
        assertEquals("created", data.get("handled"));
        assertEquals("WMS.orders", data.get("engine"));
        assertEquals("shop", data.get("prd"));

        // a listener that throws answers 500; a callback for a listener never registered here answers 501
        assertEquals("500", server.serviceCallback("WMS", "orders", "fail", 10000).getString("code"));
        assertEquals("501", server.serviceCallbackUnsubscribed("wmsapi", "shop", "WMS", "nobody", "created", 10000).getString("code"));
    }
}
