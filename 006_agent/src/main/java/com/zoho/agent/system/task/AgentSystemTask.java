/*
 * Builds SYSTEM_TASK messages for the agent. The kind of system task and its request type are
 * stored as message params, and an optional string map is kept under SYSTEM_TASK_PARAMS. Tasks
 * created from a kind write both params; a task rebuilt from an incoming message reads the kind
 * back through getSystemTask.
 */
package com.zoho.agent.system.task;

import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.intrface.AbstractAgentTask;
import com.zoho.agent.framework.task.intrface.AgentTask;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.agent.utils.ServerTask;

import java.util.Map;

public class AgentSystemTask extends AbstractAgentTask implements ZRAgentErrorCodes {
    public static final String SYSTEM_TASK_TYPE = "SYSTEM_TASK_TYPE";
    public static final String SYSTEM_TASK_PARAMS = "SYSTEM_TASK_PARAMS";

    /**
     * Each constant takes the name() of the ServerTask constant with the same name. Since toString
     * is not overridden, SYSTEM_TASK_TYPE and REQUESTTYPE hold the same text; RESTART stores
     * "RESTART" in both.
     */
    public enum SystemTask {
        MODIFY_THREADPOOL(ServerTask.MODIFY_THREADPOOL.name()),
        MODIFY_STATUS_UPDATE_TIME(ServerTask.MODIFY_STATUS_UPDATE_TIME.name()),
        RESTART(ServerTask.RESTART.name()),
        DISABLE_AGENT_SERVICE(ServerTask.DISABLE_AGENT_SERVICE.name()),
        INITIATE_AGENT_UPGRADE(ServerTask.INITIATE_AGENT_UPGRADE.name()),
        DOWNLOAD_LOGS(ServerTask.DOWNLOAD_LOGS.name()),
        ADD_UPDATE_PROPERTY(ServerTask.ADD_UPDATE_PROPERTY.name()),
        DELETE_AGENT_PROPERTY(ServerTask.DELETE_AGENT_PROPERTY.name()),
        TESTWMS(ServerTask.TESTWMS.name()),
        GET_AGENT_PROPERTIES(ServerTask.GET_AGENT_PROPERTIES.name()),
        GET_PROXY_MESSAGE(ServerTask.GET_PROXY_MESSAGE.name()),
        CHECK_ACTIVE_TASKS(ServerTask.CHECK_ACTIVE_TASKS.name()),
        INITIATE_MANDATORY_AGENT_UPGRADE(ServerTask.INITIATE_MANDATORY_AGENT_UPGRADE.name()),
        UPDATE_AGENT_ORGID(ServerTask.UPDATE_AGENT_ORGID.name()),
        UPDATE_USER_TOKEN(ServerTask.UPDATE_USER_TOKEN.name()),
        UPDATE_AGENT_OWNER(ServerTask.UPDATE_AGENT_OWNER.name()),
        DRIVERS_DOWNLOAD_FOR_AGENT(ServerTask.DRIVERS_DOWNLOAD_FOR_AGENT.name());

        String requestType;

        SystemTask(String requestType) {
            this.requestType = requestType;
        }

        public String getRequestType() {
            return requestType;
        }
    }

    /**
     * Writes the kind and request type into the message that the superclass built for this agent
     * ID.
     */
    public AgentSystemTask(long agentID, SystemTask sysTask) {
        super(agentID, AgentTask.TaskCategory.SYSTEM_TASK);
        taskMessage.setParam(SYSTEM_TASK_TYPE, sysTask.toString());
        taskMessage.setParam("REQUESTTYPE", sysTask.getRequestType());
    }

    /**
     * Same as the other constructor, but the superclass is also given the zsoId.
     */
    public AgentSystemTask(long agentID, long zsoId, SystemTask sysTask) {
        super(agentID, zsoId, AgentTask.TaskCategory.SYSTEM_TASK);
        taskMessage.setParam(SYSTEM_TASK_TYPE, sysTask.toString());
        taskMessage.setParam("REQUESTTYPE", sysTask.getRequestType());
    }

    /**
     * Writes no params, so getSystemTask only works if the incoming message already carries
     * SYSTEM_TASK_TYPE.
     */
    public AgentSystemTask(AgentTaskMessage agentTaskMessage) {
        super(agentTaskMessage);
    }

    @Override
    protected AgentTaskResponse performTask() {
        return null;
    }

    /**
     * The params are kept as a nested map on the task message under SYSTEM_TASK_PARAMS, not as
     * top-level params.
     */
    public Map<String, String> getSystemTaskParams() {
        return taskMessage.getMap(SYSTEM_TASK_PARAMS);
    }

    public void setSystemTaskParams(Map<String, String> paramMap) {
        taskMessage.setMap(SYSTEM_TASK_PARAMS, paramMap);
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for a name that matches no constant, and
     * NullPointerException if the stored string is null.
     */
    public SystemTask getSystemTask() {
        return SystemTask.valueOf(taskMessage.getParam(SYSTEM_TASK_TYPE));
    }
}
