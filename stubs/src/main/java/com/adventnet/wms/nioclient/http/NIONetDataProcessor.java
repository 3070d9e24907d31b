// Stands in for the maker's WMS NIO client library (com.adventnet.wms.nioclient): the timer threads that
// send the ping frames of the connections.
package com.adventnet.wms.nioclient.http;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class NIONetDataProcessor {

    private static volatile ScheduledExecutorService timer;

    private NIONetDataProcessor() {
    }

    /** maxThreads has no use here: the timer keeps coreThreads threads. */
    public static synchronized void initialize(int coreThreads, int maxThreads) {
        if (timer == null) {
            timer = Executors.newScheduledThreadPool(Math.max(1, coreThreads), EventDispatcher.daemonThreads("nio-timer"));
        }
    }

    public static ScheduledExecutorService getTimer() {
        initialize(1, 1);
        return timer;
    }
}
