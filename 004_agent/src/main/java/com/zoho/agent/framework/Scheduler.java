package com.zoho.agent.framework;

import com.zoho.agent.system.duckdb.AgentConfigCache;

import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/** This class schedules the tasks */
public class Scheduler {
	private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());
	private static final ScheduledThreadPoolExecutor CORE_POOL;
	private static final Scheduler INSTANCE = new Scheduler();
	
	static {
		// Runs at class load, so a missing or non-numeric ZA_MAXPOOLSIZE fails class
		// initialization. This pool keeps a fixed number of core threads.
		int serviceMaxThread = Integer.parseInt(AgentConfigCache.getConfigProperty("ZA_MAXPOOLSIZE"));		
		CORE_POOL = new ScheduledThreadPoolExecutor(serviceMaxThread);
		LOGGER.log(Level.INFO, "Service max thread: {0}", serviceMaxThread);
	}
	
	private Scheduler() {
	}

	public static Scheduler getInstance() {
		return INSTANCE;
	}

	public boolean removeTask(Runnable task) {
		return CORE_POOL.remove(task);
	}

	/** Initiates an orderly shutdown in which previously submitted tasks are executed 
	    but no new tasks will be accepted.
	 */
	public void shutdownAllThreads() {
		// With the executor's default policies, periodic tasks stop at shutdown, while pending
		// one-time delayed tasks still run.
		CORE_POOL.shutdown();
	}
	
	public List<Runnable> getPendingTasksAfterShutdown() {
		// This also shuts the pool down immediately. It interrupts running tasks and returns those
		// still queued.
		return CORE_POOL.shutdownNow();
	}
	
	public void purgeScheduler() {
		// Removes cancelled tasks from the work queue at once instead of waiting for their
		// scheduled time.
		CORE_POOL.purge();
	}
	
	public long getActiveTaskCount() {
		return CORE_POOL.getActiveCount();
	}

	/** It Executes a one-time task after a given delay
	 * @param task to be executed
	 * @param delay - delay in milliseconds before task 
	 * is executed.
	 */
	public void scheduleOneTimeTask(Runnable task, long delay) {
		LOGGER.log(Level.INFO, "Scheduling one-time task");
		CORE_POOL.schedule(task, delay, TimeUnit.MILLISECONDS);
	}
	
	/** It Executes a repetitive task after a given delay and periodically after a 
	    specified time interval; a non-positive interval runs the task only once.
	 * @param task to be executed
	 * @param delay in milliseconds before task is executed.
	 * @param timeInterval in milliseconds between two continuous task scheduling.
	 */
	public void scheduleRepetitiveTask(Runnable task, long delay, long timeInterval) {
		LOGGER.log(Level.INFO, "Scheduling repetitive task");
		if (timeInterval > 0) {
			// The interval counts from the end of one run to the start of the next. If a run
			// throws, all later runs are suppressed.
			CORE_POOL.scheduleWithFixedDelay(task, delay, timeInterval, TimeUnit.MILLISECONDS);
		} else {
			scheduleOneTimeTask(task, delay);
		}
	}
}
