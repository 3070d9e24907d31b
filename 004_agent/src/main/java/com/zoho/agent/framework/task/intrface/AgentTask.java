/*
 * Declares the task contract and keeps a process-wide registry of task ids shared by every task.
 * The registry holds a concurrent set of running ids and a bounded first-in-first-out queue of
 * recently finished ids. AbstractAgent consults it to skip duplicates.
 */
package com.zoho.agent.framework.task.intrface;

import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.system.duckdb.AgentConfigCache;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public interface AgentTask {
	Logger LOGGER = Logger.getLogger(AgentTask.class.getName());
	Set<String> ACTIVE_TASKS =  ConcurrentHashMap.newKeySet();
	ConcurrentLinkedQueue<String> COMPLETED_TASKS = new ConcurrentLinkedQueue<String>();
	
	static Set<String> getActiveTasks(){
		return ACTIVE_TASKS;
	}
	
	static void addActiveTask(String taskId) {
		ACTIVE_TASKS.add(taskId);
	}
	
	/**
	 * Moves an id from active to completed and trims the oldest entries beyond SAVETASKIDCOUNT.
	 * For example, with a count of 3 and completed ids a, b and c, finishing d drops a. If the
	 * setting is missing or not numeric, the id has already left the active set but is never
	 * queued.
	 */
	static void removeActiveTask(String taskId) {
		try {
			ACTIVE_TASKS.remove(taskId);
			int saveTaskIdCount = Integer.parseInt(AgentConfigCache.getConfigProperty("SAVETASKIDCOUNT"));
			COMPLETED_TASKS.add(taskId);
			while(COMPLETED_TASKS.size() > saveTaskIdCount){
				COMPLETED_TASKS.poll();
			}
			LOGGER.log(Level.INFO, "Last Completed task is :: {0}",taskId);
		}catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception occurred while maintaining the processing task Id", ex);

		}
	}
	
	static TaskStatus checkTaskStatus(String taskId){
		if (ACTIVE_TASKS.contains(taskId)) {
			return TaskStatus.IN_PROGRESS;
		} else if(COMPLETED_TASKS.remove(taskId)){
			return TaskStatus.COMPLETED;
		}
		return TaskStatus.NO_STATUS;
	}
	enum TaskStatus
	{
		IN_PROGRESS,
		COMPLETED,
		NO_STATUS,
		IN_ACTIVE
	}
	enum TaskCategory {
		NORMAL_TASK,
		SYSTEM_TASK,
		CONFIG_TASK
	}
	TaskCategory getTaskCategory();
	long getAgentId();
	long getZsoId();
	String getTaskId();
	AgentTaskResponse executeTask();
	AgentTaskMessage getTaskMessage();
	String getAgentTaskResponseHandler();
	void setAgentTaskResponseHandler(String response);
	String getRequestType();
	String getServerHost();
	
}
