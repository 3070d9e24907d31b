/*
 * Describes a task as agents see it and keeps the process-wide duplicate registry. Ids enter
 * ACTIVE_TASKS when execution starts and move to COMPLETED_TASKS through removeActiveTasks.
 * checkTaskStatus reports which list holds an id. Both lists are synchronized wrappers shared by
 * every thread.
 */
package com.zoho.agent.framework.task.intrface;

import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.utils.AgentConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

public interface AgentTask {

    Logger LOGGER = Logger.getLogger(AgentTask.class.getName());

    public static final List<String> ACTIVE_TASKS = Collections.synchronizedList(new ArrayList<String>());
    public static final List<String> COMPLETED_TASKS = Collections.synchronizedList(new LinkedList<String>());

    public static List<String> getActiveTasks() {
        return ACTIVE_TASKS;
    }

    public static void addActiveTasks(String taskID) {
        ACTIVE_TASKS.add(taskID);
    }

    public static void removeActiveTasks(String taskID) {
        try {
            ACTIVE_TASKS.remove(taskID);
            // The completed list is trimmed to SAVETASKIDCOUNT entries before the new id is added,
            // so it holds at most that count plus one. A missing or non-numeric property throws
            // and is only logged, after the id has already left the active list.
            int saveTaskIdCount = Integer.parseInt(AgentConstants.getAgentConfig().getProperty("SAVETASKIDCOUNT"));
            if (COMPLETED_TASKS.size() > saveTaskIdCount) {
                final int size = COMPLETED_TASKS.size();
                // Each index maps to 0, so remove(int) takes the head element size minus count
                // times, dropping the oldest ids. For example, count 3 and size 5 removes the
                // first two, leaving three.
                IntStream.range(saveTaskIdCount, size).map(i -> 0).forEach(COMPLETED_TASKS::remove);
            }
            COMPLETED_TASKS.add(taskID);
            LOGGER.log(Level.INFO, "Last Completed task is :: {0}", taskID);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while maintaining the processing task Id", ex);
        }
    }

    public static TaskStatus checkTaskStatus(String taskID) {
        // Active is checked first, so an id present in both lists reports IN_PROGRESS.
        if (ACTIVE_TASKS.contains(taskID)) {
            return TaskStatus.IN_PROGRESS;
        } else if (COMPLETED_TASKS.contains(taskID)) {
            // Reporting COMPLETED also forgets the id, so the next check for it returns NO_STATUS.
            COMPLETED_TASKS.remove(taskID);
            return TaskStatus.COMPLETED;
        }

        return TaskStatus.NO_STATUS;

    }

    public TaskCategory getTaskCategory();

    public long getAgentId();

    public long getZsoId();

    public String getTaskId();

    public AgentTaskResponse executeTask();

    public AgentTaskMessage getTaskMessage();

    public String getAgentTaskResponseHandler();

    public void setAgentTaskResponseHandler(String handler);

    public String getRequestType();

    public String getServerHost();

    public enum TaskCategory {

        NORMAL_TASK,
        SYSTEM_TASK,
        CONFIG_TASK;
    }

    public enum TaskStatus {

        IN_PROGRESS,
        COMPLETED,
        NO_STATUS,
        IN_ACTIVE;
    }
}
