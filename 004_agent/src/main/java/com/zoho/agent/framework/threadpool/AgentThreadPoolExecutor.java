/*
 * Extends ThreadPoolExecutor with a pause switch shared by every instance and with Dropwizard
 * metrics. pauseAllExecutors sets a static flag under a static lock. Each worker checks the flag
 * in beforeExecute and waits on the shared condition until resumeAllExecutors signals it, or until
 * MAX_WAIT_TIME seconds pass, after which that worker clears the flag for all. execute wraps each
 * command so it is timed and counted as completed even when it throws.
 */
package com.zoho.agent.framework.threadpool;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Timer;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.utils.AgentConstants;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentThreadPoolExecutor extends ThreadPoolExecutor {

	private static final Logger LOGGER = Logger.getLogger(AgentThreadPoolExecutor.class.getName());
    private static final ReentrantLock GLOBAL_LOCK = new ReentrantLock();
    private static final Condition PAUSE_CONDITION = GLOBAL_LOCK.newCondition();
	/**
	 * Read once at class load; a missing or non-numeric setting makes parseInt throw, and class
	 * initialization fails.
	 */
	private static final long MAX_WAIT_TIME = Integer.parseInt(AgentConfigCache.getConfigProperty("MAX_WAIT_THREAD_TIME_MAINTENANCE"));
    private static volatile boolean isPaused = false;

	/**
	 * MetricRegistry returns the same metric for the same name, so these counters and the timer
	 * are shared by every instance using that registry.
	 */
	private final Timer taskTimer = AgentConstants.METRIC_REGISTRY.timer("task.execution.time");
	private final Counter submittedTasks = AgentConstants.METRIC_REGISTRY.counter("task.submitted.count");
	private final Counter completedTasks = AgentConstants.METRIC_REGISTRY.counter("task.completed.count");
    
	public AgentThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    public AgentThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
    }

    /**
     * Pausing only stops workers before their next task starts; tasks already running continue.
     */
    public static void pauseAllExecutors() {
        GLOBAL_LOCK.lock();
        try {
            LOGGER.log(Level.INFO, "Pausing execution for all executors.");
            isPaused = true;
        } finally {
            GLOBAL_LOCK.unlock();
        }
    }

    public static void resumeAllExecutors() {
        GLOBAL_LOCK.lock();
        try {
            if (isPaused) {
                LOGGER.log(Level.INFO, "Resuming execution for all executors.");
                isPaused = false;
                PAUSE_CONDITION.signalAll(); // Wake up all paused threads
            }
        } finally {
            GLOBAL_LOCK.unlock();
        }
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        GLOBAL_LOCK.lock();
        try {
            // Wait until the pause signal is removed
            while (isPaused) {
                LOGGER.log(Level.INFO, "Task execution paused for all executors.");
				// await returns false when the timeout elapses; the timeout is per wait, and
				// clearing the flag here also releases every other paused worker.
				if (!PAUSE_CONDITION.await(AgentThreadPoolExecutor.MAX_WAIT_TIME, TimeUnit.SECONDS)) {
                    LOGGER.log(Level.WARNING, "Resuming execution automatically after max wait time.");
                    isPaused = false; // Resume execution
                }
            }
        } catch (InterruptedException e) {
            LOGGER.log(Level.WARNING, "Thread interrupted while paused. Resuming execution.");
            // Restores the interrupt flag so the pool can see it; the pause is also lifted for all
            // workers.
            Thread.currentThread().interrupt();
            isPaused = false;
        } finally {
            GLOBAL_LOCK.unlock();
        }
    }
	
	@Override
	public void execute(Runnable command) {
		// Counted before submission, so a command rejected by the pool still adds to the submitted
		// count.
		submittedTasks.inc();
		// The pool receives this wrapper, so beforeExecute and afterExecute see the wrapper and
		// not the caller's command.
		super.execute(() -> {
			try (Timer.Context timerctx = taskTimer.time()) {
				command.run();
			} finally {
				completedTasks.inc();
			}
		});
	}
	public long getSubmittedTaskCount(){
		return this.submittedTasks.getCount();
	}
	@Override
	public long getCompletedTaskCount(){
		return this.completedTasks.getCount();
	}
}
