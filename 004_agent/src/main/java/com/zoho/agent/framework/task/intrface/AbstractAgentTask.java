/*
 * Base for tasks whose entire state lives in one AgentTaskMessage, so it can be read back through
 * string keys. Each constructor passes the agent id, an optional zsoid and the category to the
 * message. It then stores the concrete class name, a request type and a default response-handler
 * class name. Every accessor reads or writes a key of that message. executeTask routes through the
 * agent that AgentFactory returns for id -1, which AbstractAgent treats as local, so a
 * non-duplicate run ends in the subclass's performTask. constructJSONResponseForErrorInTask builds
 * the failure payload subclasses can return.
 */
package com.zoho.agent.framework.task.intrface;

import com.zoho.agent.datasource.credential.DataSourceCredential;
import com.zoho.agent.datasource.credential.ZRCredential;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.framework.factory.AgentFactory;
import com.zoho.agent.framework.factory.DSCredentialFactory;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.utils.ServerTask;
import com.zoho.fileparser.exception.ZFileParserException;

import java.util.Objects;

import org.json.JSONObject;

public abstract class AbstractAgentTask implements AgentTask {

    protected AgentTaskMessage taskMessage;

    protected AbstractAgentTask(AgentTaskMessage agentTaskMessage) {
        this.taskMessage = agentTaskMessage;
    }

    protected AbstractAgentTask(long agentId, TaskCategory taskCategory) throws ZRAgentException {
        this.taskMessage = new AgentTaskMessage(agentId, taskCategory.toString());
        // getClass is the runtime type, so "T" holds the concrete subclass's canonical name, not
        // this base class.
        this.taskMessage.setParam("T", this.getClass().getCanonicalName());
        // These two constructors fix the request type to ZRAGENTTASK; the overloads below take it
        // from the caller instead.
        this.taskMessage.setParam("REQUESTTYPE", ServerTask.ZRAGENTTASK.name());
        this.setAgentTaskResponseHandler("com.zoho.reports.agent.response.handler.DefaultAgentTaskResponseHandler");
    }

    protected AbstractAgentTask(long agentId, long zsoid, TaskCategory taskCategory) throws ZRAgentException {
        this.taskMessage = new AgentTaskMessage(agentId,zsoid, taskCategory.toString());
        this.taskMessage.setParam("T", this.getClass().getCanonicalName());
        this.taskMessage.setParam("REQUESTTYPE", ServerTask.ZRAGENTTASK.name());
        this.setAgentTaskResponseHandler("com.zoho.reports.agent.response.handler.DefaultAgentTaskResponseHandler");
    }

    protected AbstractAgentTask(long agentId, String requestType, TaskCategory taskCategory) throws ZRAgentException {
        this.taskMessage = new AgentTaskMessage(agentId, taskCategory.toString());
        this.taskMessage.setParam("T", this.getClass().getCanonicalName());
        this.taskMessage.setParam("REQUESTTYPE", requestType);
        this.setAgentTaskResponseHandler("com.zoho.reports.agent.response.handler.DefaultAgentTaskResponseHandler");
    }

    protected AbstractAgentTask(long agentId,long zsoid, String requestType, TaskCategory taskCategory) throws ZRAgentException {
        this.taskMessage = new AgentTaskMessage(agentId, zsoid,taskCategory.toString());
        this.taskMessage.setParam("T", this.getClass().getCanonicalName());
        this.taskMessage.setParam("REQUESTTYPE", requestType);
        this.setAgentTaskResponseHandler("com.zoho.reports.agent.response.handler.DefaultAgentTaskResponseHandler");
    }

    @Override
    public long getAgentId() {
        // Throws NullPointerException if the message has no AGENT_ID and NumberFormatException if
        // it is not a whole number.
        return Long.parseLong(Objects.requireNonNull(this.taskMessage.getParam("AGENT_ID")));
    }

    @Override
    public long getZsoId() {
        // A missing ZSOID falls back to "-1", so tasks built without a zsoid report -1.
        return Long.parseLong(this.taskMessage.getParam("ZSOID", "-1"));
    }

    @Override
    public final AgentTaskResponse executeTask() {
        // With id -1 the agent is local, so this reaches performTask after the duplicate check; a
        // duplicate task id returns null here.
        return AgentFactory.getAgent(-1L).executeTask(this);
    }

    /**
     * Called by AbstractAgent.executeTask only after this task's id has been added to the active
     * set.
     */
    protected abstract AgentTaskResponse performTask();

    public AgentTaskMessage getTaskMessage() {
        return this.taskMessage;
    }

    @Override
    public TaskCategory getTaskCategory() {
        // valueOf needs the stored text to be an exact constant name; any other text throws
        // IllegalArgumentException, and a missing key throws NullPointerException.
        return TaskCategory.valueOf(this.taskMessage.getParam("tc"));
    }

    public DataSourceCredential getDSCredential() {
        // Only the credential's map is stored, so each call builds a new credential from it rather
        // than returning the object that was set.
        return DSCredentialFactory.getDataSourceCredential(this.taskMessage.getMap("DS_CREDENTIAL"));
    }

    public void setDSCredential(DataSourceCredential dsCredential) {
        this.taskMessage.setMap("DS_CREDENTIAL", dsCredential.getMap());
    }

    public ZRCredential getZRCredential() {
        return new ZRCredential(this.taskMessage.getMap("ZR_CREDENTIAL"));
    }

    public void setZRCredential(ZRCredential zrCredential) {
        this.taskMessage.setMap("ZR_CREDENTIAL", zrCredential.getMap());
    }

    public String getDBToBeImported() {
        return this.taskMessage.getParam("DB_TO_BE_IMPORTED");
    }

    public String getTableNameToBeImported() {
        return this.taskMessage.getParam("TABLE_TO_BE_IMPORTED");
    }

    public String getAgentTaskResponseHandler() {
        return this.taskMessage.getParam("AgentResponseHandler");
    }

    public void setAgentTaskResponseHandler(String handler) {
        this.taskMessage.setParam("AgentResponseHandler", handler);
    }

    public String getTaskId() {
        return this.taskMessage.getParam("TASK_ID");
    }

    public String getRequestType() {
        return this.taskMessage.getParam("REQUESTTYPE");
    }
    public String getServerHost() {
        // Passes an explicit null default, so a missing host yields null.
        return this.taskMessage.getParam("SERVER_HOST",null);
    }
    
    /**
     * Picks REASON from the exception: the error code's message key for the two agent and parser
     * exception types, otherwise the exception message. For example, an exception with message "x"
     * gives REASON "x", while one with a null or empty message gives "zrpt.unknown.js.error".
     * STATUS is always 2.
     */
    protected static JSONObject constructJSONResponseForErrorInTask(Long objId, String importType, ZRCredential zrCredential, Exception e) throws Exception {
    	String errorMsgKey;
        if(e instanceof ZRAgentException) {
        	errorMsgKey = ((ZRAgentException)e).getZrAgentErrorCode().errorMsgKey;
        }else if(e instanceof ZFileParserException) {
        	errorMsgKey = ((ZFileParserException)e).getzFileParserErrorCode().errorMsgKey;
        }else {
        	errorMsgKey = (e.getMessage() == null || e.getMessage().isEmpty()) ? "zrpt.unknown.js.error" : e.getMessage();
        }
        JSONObject errorResponse = new JSONObject()
        											.put("OBJID", objId)
                                                    .put("REASON", errorMsgKey)
                                                    .put("STATUS", 2)
                                                    .put("IMPORTTYPE", importType);
        // The sync id is copied only when the credential, its import params and that entry are all
        // non-null; otherwise the key is left out.
        if(zrCredential != null && zrCredential.getImportParams() != null && zrCredential.getImportParams().get("ZOHO_SYNC_ID") != null)
        	errorResponse.put("ZOHO_SYNC_ID", zrCredential.getImportParams().get("ZOHO_SYNC_ID"));
        return errorResponse;
	}
}
