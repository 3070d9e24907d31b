/*
 * Runs named agent tasks on a ScheduledThreadPoolExecutor of daemon threads, keeping one tracker
 * per name that pairs the task with its future. scheduleTask registers a new name, startTask
 * resubmits a registered task whose future is no longer active, stopTask cancels and unregisters,
 * and reStartTask submits a replacement task under a name that is already registered. A task whose
 * schedule time is -1 runs once after its delay; any other value makes it repeat with a fixed
 * delay between runs.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFAgentScheduler {

    private static final Logger LOGGER = Logger.getLogger(WAFAgentScheduler.class.getName());
    private final ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;
    private final Map<String, WAFAgentScheduledTaskTracker> scheduledTasks = new HashMap<>();

    public WAFAgentScheduler() {
        // Defaults to 4 core threads, the same value setDefaultPoolSize restores.
        this(4);
    }
    
    public WAFAgentScheduler(int poolSize) {
        scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(poolSize, newThreadFactory());
        // Cancelled futures leave the work queue at once instead of waiting there until their
        // delay expires.
        scheduledThreadPoolExecutor.setRemoveOnCancelPolicy(true);
    }
    
    public void setDefaultPoolSize() {
        setPoolSize(4);
    }
    
    public void setPoolSize(int poolSize) {
        scheduledThreadPoolExecutor.setCorePoolSize(poolSize);
    }

    boolean isScheduled(String taskName) {
        return scheduledTasks.containsKey(taskName);
    }

    public void scheduleTask(WAFAgentScheduleTask task) throws WAFAgentException {
        String taskName = task.getName();
        // Names are rejected while their entry exists, even if the earlier future has finished,
        // because entries are removed only by stopTask.
        if (scheduledTasks.containsKey(taskName)) {
            LOGGER.log(Level.SEVERE, "Already an instance of the agent task \"{0}\" has been scheduled", taskName);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_TASK_SCHEDULED_ALREADY);
        } else {
            scheduleTask(task, taskName);
        }
    }

    void startTask(String taskName) throws WAFAgentException {
        WAFAgentScheduledTaskTracker taskTracker = scheduledTasks.get(taskName);
        if (taskTracker == null) {
            LOGGER.log(Level.SEVERE, "Agent task \"{0}\" not scheduled", taskName);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_TASK_NOT_SCHEDULED);
        } else {
            // An active future is left alone; otherwise the same task instance is submitted again
            // and its tracker replaced.
            if (!taskTracker.isRunning()) {
                WAFAgentScheduleTask task = taskTracker.getTask();
                scheduleTask(task, taskName);
            }
        }
    }

    private void scheduleTask(WAFAgentScheduleTask task, String taskName) {
        ScheduledFuture<?> taskFuture;
        // For example, delay 5000 with time -1 runs once after 5 s, while time 60000 runs first
        // after 5 s and then 60 s after each run ends.
        if (task.getScheduleTime() == -1) {
            taskFuture = scheduledThreadPoolExecutor.schedule(task, task.getScheduleDelay(), TimeUnit.MILLISECONDS);
        } else {
            taskFuture = scheduledThreadPoolExecutor.scheduleWithFixedDelay(task, task.getScheduleDelay(),
                    task.getScheduleTime(), TimeUnit.MILLISECONDS);
        }
        WAFAgentScheduledTaskTracker tracker = new WAFAgentScheduledTaskTracker(task, taskFuture);
        // Overwrites any tracker already stored under this name.
        scheduledTasks.put(taskName, tracker);
    }

    public void stopTask(String taskName) throws WAFAgentException {
        WAFAgentScheduledTaskTracker taskTracker = scheduledTasks.get(taskName);
        if (taskTracker == null) {
            LOGGER.log(Level.SEVERE, "Agent task \"{0}\" not scheduled", taskName);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_TASK_NOT_SCHEDULED);
        } else {
            if (taskTracker.isRunning()) {
                ScheduledFuture<?> scheduledFuture = taskTracker.getScheduledFuture();
                // The true argument interrupts the task if it is running at that moment.
                scheduledFuture.cancel(true);
            }
            // The entry is removed whether or not the future was still active.
            scheduledTasks.remove(taskName);
        }
    }

    public void reStartTask(String taskName, WAFAgentScheduleTask task) throws WAFAgentException {
        WAFAgentScheduledTaskTracker taskTracker = scheduledTasks.get(taskName);
        if (taskTracker == null) {
            LOGGER.log(Level.SEVERE, "Agent task \"{0}\" not scheduled", taskName);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_TASK_NOT_SCHEDULED);
        } else {
            if (taskTracker.isRunning()) {
                // stopTask removes the entry, and the following scheduleTask adds it back under
                // the same name with the new task. A future that had already finished is simply
                // overwritten.
                stopTask(taskName);
            }
            scheduleTask(task, taskName);
        }
    }

    private static ThreadFactory newThreadFactory() {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // Every thread from this factory gets the same name, and as a daemon it does not
                // keep the JVM alive.
                Thread thread = new Thread(r, "waf_agent_scheduler");
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    private class WAFAgentScheduledTaskTracker {

        private final WAFAgentScheduleTask task;
        private final ScheduledFuture<?> scheduledFuture;

        public WAFAgentScheduledTaskTracker(WAFAgentScheduleTask task, ScheduledFuture<?> scheduledFuture) {
            this.task = task;
            this.scheduledFuture = scheduledFuture;
        }

        public WAFAgentScheduleTask getTask() {
            return task;
        }

        public ScheduledFuture<?> getScheduledFuture() {
            return scheduledFuture;
        }

        public boolean isRunning() {
            // A one-shot task that has run counts as done and so not running. Under the executor
            // contract, a repeating task stays active until it is cancelled or one of its runs
            // throws.
            return (scheduledFuture != null) && !scheduledFuture.isCancelled() && !scheduledFuture.isDone();
        }

    }

}
