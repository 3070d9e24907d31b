/*
 * Runs an agent task at most once per task id while the id is tracked: it names the current thread
 * after the id and asks the shared registry in AgentTask for the id's status. A new id is
 * registered as active and then run, either in this process through the task's performTask or
 * through the subclass's remote path. An id that is in progress or recently completed is logged
 * and yields null.
 */
package com.zoho.agent.framework.task.intrface;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractAgent implements Agent {
	private static final Logger LOGGER = Logger.getLogger(AbstractAgent.class.getName());
	private final long agentId;

	protected AbstractAgent(long agentId) {
		this.agentId = agentId;
	}

	@Override
	public final AgentTaskResponse executeTask(AgentTask agentTask) {
		String taskId = agentTask.getTaskId();
		Thread.currentThread().setName(taskId);
		// checkTaskStatus removes a completed id from the completed queue as it reports it, so
		// only the first repeat after completion is rejected this way.
		if(AgentTask.checkTaskStatus(taskId).name().equals(AgentTask.TaskStatus.NO_STATUS.name())) {
			AgentTask.addActiveTask(taskId);
			// The local branch casts, so a local task must extend AbstractAgentTask or a
			// ClassCastException is thrown.
			return this.isLocalAgent() ? ((AbstractAgentTask)agentTask).performTask() : remoteExecuteTask(agentTask);
		}else {
			LOGGER.log(Level.SEVERE, "TaskId {0} is already in completed or in-progress state, So this task will be considered as duplicate and it can be skipped from execution", taskId);
			return null;
		}
	}

	protected abstract AgentTaskResponse remoteExecuteTask(AgentTask agentTask);

	@Override
	public final long getAgentId() {
		return agentId;
	}

	@Override
	public final boolean isLocalAgent() {
		// Zero or negative ids mark the in-process agent; AbstractAgentTask.executeTask asks the
		// factory for id -1 for this reason.
		return agentId <= 0;
	}
}
