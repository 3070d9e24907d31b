package com.adventnet.wms.common.components.net.timeoutlistener;

import com.adventnet.wms.common.components.net.WCPAPIDispatcher;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tracks the WCP requests by their expiry time ("poolName@reqId@expiryTime"); once a second the
 * expired ones are handed to WCPAPIDispatcher.invalidateWCPRequest, which answers their futures
 * with a 408.
 */
public class WCPReqTimeOutListener {

    private static final Logger LOGGER = Logger.getLogger(WCPReqTimeOutListener.class.getName());

    public static final WCPReqTimeOutListener TRACKER = new WCPReqTimeOutListener();

    private final ConcurrentSkipListMap<Long, Set<String>> expiryMap = new ConcurrentSkipListMap<Long, Set<String>>();
    private Thread checker;

    public synchronized void touch(long expiryTime, String id) {
        expiryMap.computeIfAbsent(expiryTime, k -> ConcurrentHashMap.newKeySet()).add(id);
        startChecker();
    }

    public synchronized void remove(long expiryTime, String id) {
        Set<String> ids = expiryMap.get(expiryTime);
        if (ids != null) {
            ids.remove(id);
            if (ids.isEmpty()) {
                expiryMap.remove(expiryTime, ids);
            }
        }
    }

    private synchronized void startChecker() {
        if (checker != null) {
            return;
        }
        checker = new Thread("WCPReqTimeOutListener") {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(1000);
                        ArrayList<String> expired = new ArrayList<String>();
                        Map<Long, Set<String>> due = expiryMap.headMap(System.currentTimeMillis(), false);
                        for (Map.Entry<Long, Set<String>> entry : due.entrySet()) {
                            expired.addAll(entry.getValue());
                            expiryMap.remove(entry.getKey(), entry.getValue());
                        }
                        if (!expired.isEmpty()) {
                            WCPAPIDispatcher.invalidateWCPRequest(expired);
                        }
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "WCP--> request timeout check failed", e);
                    }
                }
            }
        };
        checker.setDaemon(true);
        checker.start();
    }
}
