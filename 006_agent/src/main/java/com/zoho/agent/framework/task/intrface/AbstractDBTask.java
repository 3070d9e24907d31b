/*
 * Base for tasks run against a database. The constructors that take a DBDataSource store it in the
 * task message as JSON with its db type, and every constructor ends by asking the subclass for its
 * ZATaskExecutor. performTask runs that executor and wraps its RESPONSEJSONARRAY in a successful
 * batch response. On an exception it instead builds a failure response whose error code depends on
 * the exception type. Last, it stamps the import user's zuid when the data source has one. These
 * steps share the response through a field.
 */
package com.zoho.agent.framework.task.intrface;

import com.mongodb.MongoException;
import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;
import com.zoho.agent.datasource.sql.task.nosql.mongodb.MongoConstants;
import com.zoho.agent.datasource.sql.task.nosql.mongodb.MongoErrorCodes;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.framework.task.AgentBatchTaskResponse;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.FailureTaskResponse;
import com.zoho.agent.framework.task.TasksList;
import com.zoho.agent.framework.task.ZATaskExecutor;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractDBTask extends AbstractAgentTask implements MongoErrorCodes, MongoConstants, DBConstants {

    protected ZATaskExecutor zaTaskExecutor;
    protected AgentTaskResponse agentTaskResponse;

    public AbstractDBTask(long agentId, DBDataSource dbDataSource) throws Exception {
        super(agentId, TaskCategory.NORMAL_TASK);
        taskMessage.setJSONObject("DBDATASOURCE", dbDataSource.getJSONObject());
        taskMessage.setParam("DB_TYPE", dbDataSource.getSQLCredential().getDbtype());
        // getTaskExecutorInstance runs inside the superclass constructor, before the subclass's
        // own field initializers, so implementations must not rely on those fields. taskMessage is
        // already filled by this point.
        zaTaskExecutor = getTaskExecutorInstance();
    }

    public AbstractDBTask(long agentId,long zsoId,DBDataSource dbDataSource) throws Exception{
        super(agentId, zsoId, TaskCategory.NORMAL_TASK);
        taskMessage.setJSONObject("DBDATASOURCE", dbDataSource.getJSONObject());
        taskMessage.setParam("DB_TYPE", dbDataSource.getSQLCredential().getDbtype());
        zaTaskExecutor = getTaskExecutorInstance();
    }

    public AbstractDBTask(long agentId, String requestType, DBDataSource dbDataSource) throws Exception {
        super(agentId, requestType, TaskCategory.NORMAL_TASK);
        taskMessage.setJSONObject("DBDATASOURCE", dbDataSource.getJSONObject());
        taskMessage.setParam("DB_TYPE", dbDataSource.getSQLCredential().getDbtype());
        zaTaskExecutor = getTaskExecutorInstance();
    }

    public AbstractDBTask(long agentId,long zsoId ,String requestType, DBDataSource dbDataSource) throws Exception{
        super(agentId, zsoId, requestType, TaskCategory.NORMAL_TASK);
        taskMessage.setJSONObject("DBDATASOURCE", dbDataSource.getJSONObject());
        taskMessage.setParam("DB_TYPE", dbDataSource.getSQLCredential().getDbtype());
        zaTaskExecutor = getTaskExecutorInstance();
    }

    public AbstractDBTask(AgentTaskMessage taskMessage) {
        super(taskMessage);
        zaTaskExecutor = getTaskExecutorInstance();
    }

    public String getDbType() {
        return taskMessage.getParam("DB_TYPE");
    }

    public DBDataSource getDBDataSource() {
        // Builds a new DBDataSource from the stored JSON on each call.
        return new DBDataSource(taskMessage.getJsonObject("DBDATASOURCE"));
    }

    public abstract ZATaskExecutor getTaskExecutorInstance();

    protected void processTask() throws Exception {
        JSONObject resultJson;

        resultJson = zaTaskExecutor.executeTask();
        // A result without RESPONSEJSONARRAY still yields SUCCESS, with a null batch response.
        final JSONArray resJsonArr = resultJson.has("RESPONSEJSONARRAY") ? resultJson.getJSONArray("RESPONSEJSONARRAY") : null;

        AgentBatchTaskResponse agentBatchTaskResponse = new AgentBatchTaskResponse(this, AgentTaskResponse.Status.SUCCESS);
        agentBatchTaskResponse.setBatchResponse(resJsonArr);
        agentTaskResponse = agentBatchTaskResponse;

    }

    protected void handleException(Exception e) {
        DBConstants.printErrorLog(e);
        // msg prefers the cause's message; e.g. a wrapper whose cause says "timeout" gives msg
        // "timeout".
        String msg = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
        if (e instanceof ZRAgentException) {
            agentTaskResponse = new FailureTaskResponse(this, ((ZRAgentException) e));
        }else if(e instanceof SQLException) {
            // SQL errors report the exception's own message, not the cause's.
            agentTaskResponse = new FailureTaskResponse(this, new ZRAgentException(LocalDatabaseErrorCodes.SQL_EXCEPTION, new Object[]{e.getMessage()}, e));
        }else if (e instanceof MongoException || e instanceof IllegalArgumentException) {
            // The certificate code is chosen only when the cause's message contains both "8000"
            // and "certificate validation failed". Any other Mongo or illegal-argument error gets
            // the MongoDB connectivity code.
            if (e.getCause() != null && e.getCause().getMessage() != null && e.getCause().getMessage().contains("8000") && e.getCause().getMessage().contains("certificate validation failed")) {
                agentTaskResponse = new FailureTaskResponse(this, new ZRAgentException(LocalDatabaseErrorCodes.SSL_CERTIFICATE_ERROR, new Object[]{e.getMessage()}, e));
            } else {
                // Commas in msg become " . ", e.g. "a, b" becomes "a .  b". A null msg gives null
                // arguments.
                agentTaskResponse = new FailureTaskResponse(this, new ZRAgentException(MONGODB_CONNECTIVITY_EXCEPTION, msg != null ? new Object[]{msg.replaceAll(",", " . ")} : null, e));
            }
        } else {
            // All remaining exceptions are classified by the data source's perform-task value.
            // ODBC, OLEDB and DOTNETODBC map to a third-party connectivity error, and anything
            // else maps to UNKNOWN_ERROR.
            String performTask = getDBDataSource().getSQLCredential().getPerformTask();
            if (performTask.equals(TasksList.ODBC.getValue()) || performTask.equals(TasksList.OLEDB.getValue())  || performTask.equals(TasksList.DOTNETODBC.getValue())) {
                agentTaskResponse = new FailureTaskResponse(this, new ZRAgentException(THIRDPARTY_CONNECTIVITY_ERROR, new Object[]{e.getMessage()}, e));
            } else {
                agentTaskResponse = new FailureTaskResponse(this, new ZRAgentException(UNKNOWN_ERROR, msg != null ? new Object[]{msg.replaceAll(",", " . ")} : null, e));
            }
        }
    }

    @Override
    protected AgentTaskResponse performTask() {
        try {
            // A failure here does not return early: the failure response is kept, and the zuid
            // step below still runs on it.
            processTask();
        } catch (Exception ex) {
            handleException(ex);
        }
        try{
        // If reading the zuid throws, handleException replaces the response already built, so even
        // a successful run is then reported as a failure.
        if(getDBDataSource().getZRCredential().containsImportUserZuid()) {
            agentTaskResponse.setZuId(getDBDataSource().getZRCredential().getImportUserZuid());
        }
        }
        catch (Exception e) {
            handleException(e);
        }
        return agentTaskResponse;
    }
}
