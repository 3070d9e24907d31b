// Stands in for the maker's WMS NIO client library (com.adventnet.wms.nioclient): the I/O thread pools,
// one per server port. The pool of a port runs the network work of the connections made to that port.
package com.adventnet.wms.nioclient.http;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SelectorPoolFactory {

    private static final Map<Integer, ExecutorService> POOLS = new ConcurrentHashMap<>();

    private SelectorPoolFactory() {
    }

    public static void init(int port, int poolSize) {
        POOLS.computeIfAbsent(port, p -> Executors.newFixedThreadPool(Math.max(1, poolSize), EventDispatcher.daemonThreads("nio-selector-" + p)));
    }

    /** The two further numbers of the maker's call have no use in this stand-in. */
    public static void init(int port, int poolSize, int unused1, int unused2) {
        init(port, poolSize);
    }

    public static ExecutorService getPool(int port) {
        init(port, 2);
        return POOLS.get(port);
    }
}
