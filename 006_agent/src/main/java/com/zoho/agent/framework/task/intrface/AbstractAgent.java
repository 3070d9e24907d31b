/*
 * Runs a task for an agent identified by a numeric id. A task id not yet seen is registered as
 * active. It then runs in-process when the agent id is zero or negative, or goes to the subclass's
 * remote execution otherwise. An id already known is logged and skipped with a null result.
 */
package com.zoho.agent.framework.task.intrface;

import com.zoho.agent.system.dms.AgentMessageProcessor;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractAgent implements Agent {

    private static final Logger LOGGER = Logger.getLogger(AgentMessageProcessor.class.getName());

    private final long agentId;

    protected AbstractAgent(long agentId) {
        this.agentId = agentId;
    }

    @Override
    public final AgentTaskResponse executeTask(AgentTask task) {
        String taskId = task.getTaskId();
        Thread.currentThread().setName(taskId);
        // checkTaskStatus also drops a completed id from its list, so a repeat of a finished task
        // is skipped once here, but a later repeat sees NO_STATUS and runs again.
        if (AgentTask.checkTaskStatus(taskId).name().equals(AgentTask.TaskStatus.NO_STATUS.name())) {
            AgentTask.addActiveTasks(taskId);
            return isLocalAgent() ? ((AbstractAgentTask) task).performTask() : remoteExecuteTask(task);
        } else {
            LOGGER.log(Level.SEVERE, "TaskId {0} is already in completed or in-progress state, So this task will be considered as duplicate and it can be skipped from execution", taskId);
            return null;
        }
    }

    protected abstract AgentTaskResponse remoteExecuteTask(AgentTask task);

    @Override
    public final long getAgentId() {
        return agentId;
    }

    @Override
    public final boolean isLocalAgent() {
        return agentId <= 0;
    }

}
