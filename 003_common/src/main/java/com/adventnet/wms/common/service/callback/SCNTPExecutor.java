package com.adventnet.wms.common.service.callback;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The threads of one callback listener: start() starts the core threads; execute() queues a task and
 * adds a thread, up to the maximum, when none is idle. Threads above the core count stop after being
 * idle for the keep-alive time.
 */
public class SCNTPExecutor
{
    private static final Logger LOGGER = Logger.getLogger(SCNTPExecutor.class.getName());
    private final String name;
    private final int corePoolSize, maxPoolSize;
    private final long keepAliveMillis;
    private final BlockingQueue queue;
    private final AtomicInteger threads = new AtomicInteger();
    private final AtomicInteger idle = new AtomicInteger();

    public SCNTPExecutor(String name, int corePoolSize, int maxPoolSize, int keepAlive, TimeUnit unit, BlockingQueue queue)
    {
        this.name = name;
        this.corePoolSize = Math.max(1, corePoolSize);
        this.maxPoolSize = Math.max(this.corePoolSize, maxPoolSize);
        this.keepAliveMillis = unit.toMillis(keepAlive);
        this.queue = queue;
    }

    public void start()
    {
        for (int i = 0; i < corePoolSize; i++) {
            addThread(true);
        }
    }

    public void execute(Runnable task)
    {
        queue.add(task);
        if (idle.get() == 0) {
            addThread(false);
        }
    }

    private void addThread(boolean core)
    {
        int count = threads.incrementAndGet();
        if (count > (core ? corePoolSize : maxPoolSize)) {
            threads.decrementAndGet();
            return;
        }
        Thread thread = new Thread("SCNTPExecutor-" + name + "-" + count) {
            @Override
            public void run() {
                try {
                    while (true) {
                        idle.incrementAndGet();
                        Object task;
                        try {
                            task = core ? queue.take() : queue.poll(keepAliveMillis, TimeUnit.MILLISECONDS);
                        } finally {
                            idle.decrementAndGet();
                        }
                        if (task == null) {
                            return;
                        }
                        try {
                            ((Runnable) task).run();
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "WMS Service CB -> task failed", e);
                        }
                    }
                } catch (InterruptedException e) {
                    // stop
                } finally {
                    threads.decrementAndGet();
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }
}
