package com.adventnet.wms.common.components.net;

import com.adventnet.wms.common.components.net.servlet.WCPRequest;
import org.junit.jupiter.api.Test;
import wmsserver.WmsServerStandIn;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A pool whose server went away gives its connection up; SessionMonitor, finding it without sessions, asks the
 * admin URL for the seeds again and the pool connects to the server once it is back. The monitor's intervals
 * (45 s, then 20 s) are shortened here.
 */
class SessionMonitorTest {

    @Test
    void monitorRestoresTheSessionsOfAPoolWithoutConnections() throws Exception {
        WmsServerStandIn server = new WmsServerStandIn(0, "token-sm");
        int port = server.getPort();
        assertTrue(WCPAPIDispatcher.initialize());
        WCPConfManager.setWCPMaxRetryTimeInMillis(1000);
        new WCPClientConnPoolConfig("pool-sm", "ctx-sm", "prd-sm", "api-sm")
                .setAdminURL(server.getAdminURL()).setBuildLog("build-1").setPort(port).create();
        assertEquals("200", WCPAPIDispatcher.sendRequest("pool-sm", new WCPRequest("echo/test"), null).get().getResponseCode());

        server.stop();
        WCPClientConnPool pool = WCPAPIDispatcher.getConnPoolMap().get("pool-sm");
        long until = System.currentTimeMillis() + 30000;
        while (pool.getLiveConnCount() > 0 && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        assertEquals(0, pool.getLiveConnCount());

        WmsServerStandIn back = new WmsServerStandIn(port, "token-sm");
        SessionMonitor monitor = new SessionMonitor();
        monitor.initialInterval = 0;
        monitor.monitorInterval = 300;
        monitor.setDaemon(true);
        monitor.start();
        try {
            until = System.currentTimeMillis() + 30000;
            while (back.sessionCount() == 0 && System.currentTimeMillis() < until) {
                Thread.sleep(200);
            }
            assertEquals(1, back.sessionCount());
            assertEquals("200", WCPAPIDispatcher.sendRequest("pool-sm", new WCPRequest("echo/test"), null).get().getResponseCode());
        } finally {
            monitor.interrupt();
            back.stop();
        }
    }
}
