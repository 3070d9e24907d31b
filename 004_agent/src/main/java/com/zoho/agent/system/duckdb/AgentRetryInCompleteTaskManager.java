package com.zoho.agent.system.duckdb;

import com.zoho.agent.framework.AgentTaskExecutor;
import com.zoho.agent.system.task.AgentProxyMsgFetcher;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentRetryInCompleteTaskManager implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(AgentRetryInCompleteTaskManager.class.getName());

    @Override
    public void run() {
        LOGGER.info("Task retry check started");
        // Tasks are retried one after another on this thread.
        List<String> taskIdsForRetry = DuckDBAPI.fetchTaskIdForRetry();

        if (taskIdsForRetry.isEmpty()) {
            LOGGER.info("No tasks found for retry");
        } else {
            retryIncompleteTasks(taskIdsForRetry);
        }
        LOGGER.info("Task retry check completed");
    }

    /**
     * Iterates through the list of task IDs, fetches their message payload,
     * executes them, and handles any failures or invalid states.
     *
     * @param taskIds List of task IDs to retry.
     */
    private void retryIncompleteTasks(List<String> taskIds) {
        for (String taskId : taskIds) {
            LOGGER.log(Level.INFO, "Retrying task with ID: {0}", taskId);
            // The fetched message id is the task id with this prefix.
            String msgId = "AGENT_TASK_MSG_" + taskId;

            try {
                AgentProxyMsgFetcher msgFetcher = new AgentProxyMsgFetcher(msgId, false);
                // run() is called directly, so the fetch finishes on this thread before the
                // message is read.
                msgFetcher.run();

                Hashtable<?, ?> message = msgFetcher.getMsg();

                // A fetch error, a null message or an empty message all mark the task failed
                // without executing it.
                if (msgFetcher.isException || message == null || message.isEmpty()) {
                    handleTaskFailure(taskId, "Empty or invalid message fetched");
                    continue;
                }

                AgentTaskExecutor.executeTask(message);

            } catch (Exception ex) {
                // Any exception marks only this task failed and the loop continues; a null message
                // is logged as "null".
                handleTaskFailure(taskId, ex.getMessage());
            }
        }
    }

    /**
     * Marks a task with a failed status due to exception or invalid message.
     *
     * @param taskId The task ID of the failed task.
     * @param reason A description of the failure reason.
     */
    private void handleTaskFailure(String taskId, String reason) {
        LOGGER.log(Level.WARNING, "Marking task {0} as failed. Reason: {1}", new Object[]{taskId, reason});
        DuckDBAPI.updateTaskFailedStatus(taskId);
    }
}
