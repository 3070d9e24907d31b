/*
 * Runs agent tasks on one shared ScheduledThreadPoolExecutor, sized from ZA_MAXPOOLSIZE when the
 * class loads, behind a lazily created instance. scheduleOneTimeTask and scheduleRepetitiveTask
 * both go to scheduleTask, which chooses a fixed-delay repetition or a single delayed run from the
 * interval. The other methods pass removal, purge and shutdown straight to the pool.
 */
package com.zoho.agent.framework;

import com.zoho.agent.utils.AgentConstants;

import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Scheduler {
     private static final Logger LOGGER=Logger.getLogger(Scheduler.class.getName());
    /**
     * Static, so every Scheduler instance shares the same pool and thread limit.
     */
    private static final ScheduledThreadPoolExecutor CORE_POOL;
    private static Scheduler scheduler;
    
    static {
    	int  serviceMaxThread =Integer.parseInt(AgentConstants.getAgentConfig().getProperty("ZA_MAXPOOLSIZE"));
        CORE_POOL = new ScheduledThreadPoolExecutor(serviceMaxThread);
        LOGGER.log(Level.INFO, "Service max thread :: {0}", serviceMaxThread);
	}
   
    /**
     * The instance is created on the first call. The scheduling methods call through this static
     * field, so getInstance must have run before any task is scheduled.
     */
    public static Scheduler getInstance() {
        if (scheduler == null) {
            scheduler = new Scheduler();
        }
        return scheduler;
    }
    
    public boolean remove(Runnable task) {
        return CORE_POOL.remove(task);
    }
    
    public void shutDownAllThreads() {
        CORE_POOL.shutdown();
    }
    
    public List<Runnable> waitingTaskAfterShutDown() {
        // Unlike shutDownAllThreads, this interrupts running tasks and returns the queued tasks
        // that never started.
        return CORE_POOL.shutdownNow();
    }
    
    public void purgeScheduler() {
        CORE_POOL.purge();
    }

    public long getTaskCount() {
        // Counts threads currently executing tasks, not queued or scheduled ones.
        return CORE_POOL.getActiveCount();
    }
    
    public void scheduleOneTimeTask(final Runnable task, final long initialDelayMilliSeconds) {
    	LOGGER.log(Level.INFO, "Creating the one time schedule task");
    	// Passing an interval of 0 makes scheduleTask take the single-run branch.
    	scheduleRepetitiveTask(task, initialDelayMilliSeconds, 0L);
    }
    
    public void scheduleRepetitiveTask(final Runnable task, final long initialDelayMilliSeconds, final long intervalMilliSeconds) {
    	LOGGER.log(Level.INFO, "Creating the repetitive schedule task");
    	scheduler.scheduleTask(task, initialDelayMilliSeconds, intervalMilliSeconds);
    }
    
    // a non-positive interval schedules a single run
    private void scheduleTask(Runnable task, final long initialDelay, final long interval) {
    	if(interval > 0) {
    		// Fixed delay: each run starts interval ms after the previous run finishes; a run that
    		// throws stops all later runs of that task.
    		CORE_POOL.scheduleWithFixedDelay(task, initialDelay, interval, TimeUnit.MILLISECONDS);
    	} else {
    		CORE_POOL.schedule(task, initialDelay, TimeUnit.MILLISECONDS);
    	}
    }
}
