/*
 * Periodically logs a report of JVM heap and thread counts, the given executor's pool and queue
 * statistics, and timing figures from two named timers in the shared metric registry. schedule
 * reads the enable flag and interval from AgentConfigCache and hands a new instance to the
 * Scheduler. Each run then builds the report with String.format and logs it at INFO, catching any
 * failure. An instance holds only the executor it reports on.
 */
package com.zoho.agent.system.monitor;

import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.zoho.agent.framework.Scheduler;
import com.zoho.agent.framework.threadpool.AgentThreadPoolExecutor;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.utils.AgentConstants;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentThreadPoolMonitor implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(AgentThreadPoolMonitor.class.getName());
    /**
     * Platform MXBeans are JVM-wide singletons, so one static reference serves every instance.
     */
    private static final MemoryMXBean MEMORY_BEAN = ManagementFactory.getMemoryMXBean();
    private static final ThreadMXBean THREAD_BEAN = ManagementFactory.getThreadMXBean();
    private final AgentThreadPoolExecutor threadPool;

    public AgentThreadPoolMonitor(AgentThreadPoolExecutor threadPool) {
        this.threadPool = threadPool;
    }

    /**
     * Monitoring is on only when the config value is "true" in any case; anything else disables
     * it. The interval defaults to 10800 seconds (3 hours), and the first run waits 90 seconds. A
     * non-numeric interval makes Long.parseLong throw to the caller, and then nothing is
     * scheduled.
     */
    public static void schedule(AgentThreadPoolExecutor executor) {
        if (Boolean.parseBoolean(AgentConfigCache.getConfigProperty("ENABLE_AGENT_THREADPOOL_MONITORING", "true"))) {
            long threadPoolMonitoringInterval = Long.parseLong(AgentConfigCache.getConfigProperty(
                    "AGENT_THREADPOOL_MONITORING_INTERVAL", "10800")); // Seconds
            long initialDelayMillis = TimeUnit.SECONDS.toMillis(90); // Schedule after 90 seconds
            long intervalMillis = TimeUnit.SECONDS.toMillis(threadPoolMonitoringInterval);
            // Both delays are passed in milliseconds, e.g. 10800 seconds becomes 10_800_000 ms.
            Scheduler.getInstance().scheduleRepetitiveTask(new AgentThreadPoolMonitor(executor), initialDelayMillis, intervalMillis);
            LOGGER.info("AgentMonitorTask scheduled to run every 1 hour.");
        } else {
            LOGGER.info("Agent thread pool monitoring is disabled.");
        }
    }

    @Override
    public void run() {
        try {
            String report = buildMonitoringReport();
            LOGGER.log(Level.INFO, report);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Monitoring failed", e);
        }
    }

    private String buildMonitoringReport() {
        MemoryUsage heapUsage = MEMORY_BEAN.getHeapMemoryUsage();
        long heapUsedMB = heapUsage.getUsed() / (1024 * 1024);
        // MemoryUsage.getMax returns -1 when no maximum is defined, which integer-divides to 0 MB.
        // Both heap values truncate to whole MB.
        long heapMaxMB = heapUsage.getMax() / (1024 * 1024);

        int jvmThreadCount = THREAD_BEAN.getThreadCount();

        int activeThreads = threadPool.getActiveCount();
        int poolSize = threadPool.getPoolSize();
        int corePoolSize = threadPool.getCorePoolSize();
        int maxPoolSize = threadPool.getMaximumPoolSize();
        // These counts are read one after another, so together they are not one consistent
        // snapshot.
        int queueSize = threadPool.getQueue().size();
        long completedTasks = threadPool.getCompletedTaskCount();
        long submittedTasks = threadPool.getSubmittedTaskCount();
        long totalTasks = threadPool.getTaskCount();

        // Task execution timing
        TimerMetrics taskMetrics = getTimerMetrics("task.execution.time");
        TimerMetrics dbMetrics = getTimerMetrics("db.task.timer");

        return String.format(
                "--- Agent Monitoring Report ---%n" +
                        "Heap Used            : %d MB / %d MB%n" +
                        "JVM Thread Count     : %d%n%n" +
                        "Thread Pool Metrics:%n" +
                        "    Active Threads     : %d%n" +
                        "    Pool Size          : %d%n" +
                        "    Core Pool Size     : %d%n" +
                        "    Max Pool Size      : %d%n" +
                        "    Queue Size         : %d%n" +
                        "    Completed Tasks    : %d%n" +
                        "    Submitted Tasks    : %d%n" +
                        "    Total Task Count   : %d%n%n" +
                        "Task Execution Timing (task.execution.time):%n" +
                        "    Total Executions   : %d%n" +
                        "    Median Exec Time   : %d ms%n" +
                        "    Max Exec Time      : %d ms%n%n" +
                        "DB Operation Timing (db.task.timer):%n" +
                        "    Total Operations   : %d%n" +
                        "    Median Time        : %d ms%n" +
                        "    Max Time           : %d ms%n" +
                        "----------------------------------",
                heapUsedMB, heapMaxMB,
                jvmThreadCount,
                activeThreads, poolSize, corePoolSize, maxPoolSize,
                queueSize, completedTasks, submittedTasks, totalTasks,
                taskMetrics.count, taskMetrics.medianMs, taskMetrics.maxMs,
                dbMetrics.count, dbMetrics.medianMs, dbMetrics.maxMs
        );
    }

    private TimerMetrics getTimerMetrics(String name) {
        // MetricRegistry.timer returns the existing timer or registers a new one, so an unused
        // name yields count 0 and zero times. Snapshot values are nanoseconds. The median is a
        // double divided then cast, and the max a long divided; both truncate, e.g. 2_500_000 ns
        // gives 2 ms.
        Timer timer = AgentConstants.METRIC_REGISTRY.timer(name);
        Snapshot snapshot = timer.getSnapshot();
        long count = timer.getCount();
        long medianMs = (long) (snapshot.getMedian() / 1_000_000.0);
        long maxMs = snapshot.getMax() / 1_000_000;
        return new TimerMetrics(count, medianMs, maxMs);
    }

    /**
     * Immutable holder for one timer's count and its median and max in milliseconds, read directly
     * by the report formatter.
     */
    private static class TimerMetrics {
        final long count;
        final long medianMs;
        final long maxMs;

        TimerMetrics(long count, long medianMs, long maxMs) {
            this.count = count;
            this.medianMs = medianMs;
            this.maxMs = maxMs;
        }
    }
}
