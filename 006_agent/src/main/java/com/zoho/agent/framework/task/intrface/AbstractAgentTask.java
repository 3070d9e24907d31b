/*
 * Holds all of a task's state in an AgentTaskMessage. Each field-based constructor writes the
 * concrete class name under "T", a request type and a default response-handler class name. The
 * getters read params and maps back out of that same message. executeTask always routes through
 * the agent obtained for id -1, which leads to the subclass's performTask when that agent is
 * local. Credentials are stored as maps and rebuilt into objects on each read.
 */
package com.zoho.agent.framework.task.intrface;

import com.zoho.agent.datasource.credential.DataSourceCredential;
import com.zoho.agent.datasource.credential.ZRCredential;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.framework.factory.AgentFactory;
import com.zoho.agent.framework.factory.DSCredentialFactory;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.ServerTask;

import java.util.Objects;

public abstract class AbstractAgentTask implements AgentTask {

    protected AgentTaskMessage taskMessage;

    protected AbstractAgentTask(AgentTaskMessage taskMessage) {
        this.taskMessage = taskMessage;
    }

    /**
     * Constructors without a requestType argument fall back to the name of ServerTask.ZRAGENTTASK
     * for REQUESTTYPE.
     */
    protected AbstractAgentTask(long agentId, TaskCategory taskCategory) throws ZRAgentException {
        taskMessage = new AgentTaskMessage(agentId, taskCategory.toString());
        // getClass() is resolved at runtime, so "T" holds the concrete subclass's name rather than
        // this abstract class's.
        taskMessage.setParam("T", getClass().getCanonicalName());
        taskMessage.setParam("REQUESTTYPE", ServerTask.ZRAGENTTASK.name());
        setAgentTaskResponseHandler("com.zoho.reports.agent.response.handler.DefaultAgentTaskResponseHandler");
    }

    protected AbstractAgentTask(long agentId, long zsoId, TaskCategory taskCategory) throws ZRAgentException {
        taskMessage = new AgentTaskMessage(agentId, zsoId, taskCategory.toString());
        taskMessage.setParam("T", getClass().getCanonicalName());
        taskMessage.setParam("REQUESTTYPE", ServerTask.ZRAGENTTASK.name());
        setAgentTaskResponseHandler("com.zoho.reports.agent.response.handler.DefaultAgentTaskResponseHandler");
    }

    protected AbstractAgentTask(long agentId, String requestType, TaskCategory taskCategory) throws ZRAgentException {
        taskMessage = new AgentTaskMessage(agentId, taskCategory.toString());
        taskMessage.setParam("T", getClass().getCanonicalName());
        taskMessage.setParam("REQUESTTYPE", requestType);
        setAgentTaskResponseHandler("com.zoho.reports.agent.response.handler.DefaultAgentTaskResponseHandler");
    }

    protected AbstractAgentTask(long agentId, long zsoId, String requestType, TaskCategory taskCategory) throws ZRAgentException {
        taskMessage = new AgentTaskMessage(agentId, zsoId, taskCategory.toString());
        taskMessage.setParam("T", getClass().getCanonicalName());
        taskMessage.setParam("REQUESTTYPE", requestType);
        setAgentTaskResponseHandler("com.zoho.reports.agent.response.handler.DefaultAgentTaskResponseHandler");
    }

    @Override
    public long getAgentId() {
        // Throws NullPointerException when AGENT_ID is absent and NumberFormatException when it is
        // not a decimal long.
        return Long.parseLong(Objects.requireNonNull(taskMessage.getParam("AGENT_ID")));
    }

    @Override
    public long getZsoId() {
        // A missing ZSOID yields -1 rather than an exception.
        return Long.parseLong(taskMessage.getParam("ZSOID", "-1"));
    }

    @Override
    public final AgentTaskResponse executeTask() {
        // Id -1 is at or below zero, so if the factory returns an AbstractAgent its isLocalAgent
        // is true. The task then passes the duplicate check and runs through performTask in this
        // process.
        Agent agent = AgentFactory.getAgent(-1L);
        return agent.executeTask(this);
    }

    protected abstract AgentTaskResponse performTask();

    @Override
    public AgentTaskMessage getTaskMessage() {
        return taskMessage;
    }

    @Override
    public TaskCategory getTaskCategory() {
        // valueOf throws IllegalArgumentException if "tc" is not one of the three category names,
        // and NullPointerException if it is absent.
        return TaskCategory.valueOf(taskMessage.getParam("tc"));
    }

    public DataSourceCredential getDSCredential() {

        // A credential object is built by the factory on every call from the map stored under
        // DS_CREDENTIAL.
        return DSCredentialFactory.getDataSourceCredential(taskMessage.getMap("DS_CREDENTIAL"));
    }

    public void setDSCredential(DataSourceCredential dsCredential) {

        taskMessage.setMap("DS_CREDENTIAL", dsCredential.getMap());
    }

    public ZRCredential getZRCredential() {

        return new ZRCredential(taskMessage.getMap("ZR_CREDENTIAL"));
    }

    public void setZRCredential(ZRCredential zrCredential) {
        taskMessage.setMap("ZR_CREDENTIAL", zrCredential.getMap());
    }

    public String getDBToBeImported() {

        return taskMessage.getParam("DB_TO_BE_IMPORTED");
    }

    public String getTableNameToBeImported() {

        return taskMessage.getParam("TABLE_TO_BE_IMPORTED");
    }

    @Override
    public String getAgentTaskResponseHandler() {
        return taskMessage.getParam("AgentResponseHandler");
    }

    @Override
    public void setAgentTaskResponseHandler(String handler) {
        taskMessage.setParam("AgentResponseHandler", handler);
    }

    @Override
    public String getTaskId() {
        return taskMessage.getParam("TASK_ID");
    }

    @Override
    public String getRequestType() {
        return taskMessage.getParam("REQUESTTYPE");
    }

    @Override
    public String getServerHost() {
        // Falls back to the HOST property of the agent configuration when the message carries no
        // SERVER_HOST.
        return taskMessage.getParam("SERVER_HOST", AgentConstants.getAgentConfig().getProperty("HOST"));
    }

}
