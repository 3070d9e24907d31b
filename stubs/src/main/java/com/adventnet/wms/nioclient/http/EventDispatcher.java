// Stands in for the maker's WMS NIO client library (com.adventnet.wms.nioclient): the threads that run the
// listener callbacks. The callbacks of one connection always run on the same thread, in order.
package com.adventnet.wms.nioclient.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class EventDispatcher {

    private static volatile ExecutorService[] dispatchers;

    private EventDispatcher() {
    }

    public static synchronized void initialize(int threads) {
        if (dispatchers == null) {
            ExecutorService[] pool = new ExecutorService[Math.max(1, threads)];
            for (int i = 0; i < pool.length; i++) {
                pool[i] = Executors.newSingleThreadExecutor(daemonThreads("nio-event-" + i));
            }
            dispatchers = pool;
        }
    }

    /** Runs the callback on the thread of the given connection. */
    public static void dispatch(Object connection, Runnable callback) {
        initialize(1);
        dispatchers[Math.floorMod(System.identityHashCode(connection), dispatchers.length)].execute(callback);
    }

    static ThreadFactory daemonThreads(String name) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
