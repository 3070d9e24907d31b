/*
 * Runs database work for the agent as a task. The constructors store the data source JSON and its
 * credential's DB type in the task message, then get an executor from the subclass hook.
 * performTask runs that executor and wraps its RESPONSEJSONARRAY in a successful batch response.
 * If a step throws, handleException maps the exception to a failure response with an error code.
 * The import user's zuid is then attached when the credential holds one. The agentTaskResponse
 * field is the state shared by processTask, handleException and performTask.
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

public abstract class AbstractDBTask extends AbstractAgentTask implements MongoErrorCodes,MongoConstants, DBConstants {

    /**
     * Set once in each constructor from getTaskExecutorInstance; processTask delegates all work to
     * it.
     */
    protected ZATaskExecutor zaTaskExecutor;
    /**
     * Result slot written by processTask or handleException and returned by performTask.
     */
    protected AgentTaskResponse agentTaskResponse;

	/**
	 * Stores the data source under DBDATASOURCE and its credential's DB type under DB_TYPE, so
	 * getDBDataSource and getDbType can read them back from the message. The other constructors do
	 * the same with different parent arguments.
	 */
	public AbstractDBTask(long agentId, DBDataSource dbDataSource) throws Exception {
		super(agentId, AgentTask.TaskCategory.NORMAL_TASK);
		this.taskMessage.setJSONObject("DBDATASOURCE", dbDataSource.getJSONObject());
		this.taskMessage.setParam("DB_TYPE", dbDataSource.getSQLCredential().getDbtype());
        this.zaTaskExecutor= getTaskExecutorInstance();
	}

	public AbstractDBTask(long agentId, long zsoId, DBDataSource dbDataSource) throws Exception {
		super(agentId, zsoId, AgentTask.TaskCategory.NORMAL_TASK);
		this.taskMessage.setJSONObject("DBDATASOURCE", dbDataSource.getJSONObject());
		this.taskMessage.setParam("DB_TYPE", dbDataSource.getSQLCredential().getDbtype());
        this.zaTaskExecutor=getTaskExecutorInstance();
	}

	public AbstractDBTask(long agentId, String requestType, DBDataSource dbDataSource) throws Exception {
		super(agentId, requestType, AgentTask.TaskCategory.NORMAL_TASK);
		this.taskMessage.setJSONObject("DBDATASOURCE", dbDataSource.getJSONObject());
		this.taskMessage.setParam("DB_TYPE", dbDataSource.getSQLCredential().getDbtype());
        this.zaTaskExecutor=getTaskExecutorInstance();
	}

	public AbstractDBTask(long agentId, long zsoId, String requestType, DBDataSource dbDataSource) throws Exception {
		super(agentId, zsoId, requestType, AgentTask.TaskCategory.NORMAL_TASK);
		this.taskMessage.setJSONObject("DBDATASOURCE", dbDataSource.getJSONObject());
		this.taskMessage.setParam("DB_TYPE", dbDataSource.getSQLCredential().getDbtype());
        this.zaTaskExecutor=getTaskExecutorInstance();
	}

	/**
	 * Rebuilds a task from an existing message, so the data source and DB type are read from it
	 * rather than set here.
	 */
	public AbstractDBTask(AgentTaskMessage message) {
		super(message);
        this.zaTaskExecutor=getTaskExecutorInstance();
	}

	public String getDbType() {
		return this.taskMessage.getParam("DB_TYPE");
	}

	/**
	 * Builds a new DBDataSource from the stored JSON on every call.
	 */
	public DBDataSource getDBDataSource() {
		return new DBDataSource(this.taskMessage.getJsonObject("DBDATASOURCE"));
	}

	/**
	 * Called from every constructor, so an override runs before the subclass's own field
	 * initializers and constructor body.
	 */
	public abstract ZATaskExecutor getTaskExecutorInstance();

	protected void processTask() throws Exception {
        JSONObject resultJson = zaTaskExecutor.executeTask();
        // A result without the RESPONSEJSONARRAY key still gives a success response, with a null
        // batch.
        JSONArray resJsonArr =  resultJson.has("RESPONSEJSONARRAY") ? resultJson.getJSONArray("RESPONSEJSONARRAY") : null;
        AgentBatchTaskResponse agentBatchTaskResponse =  new AgentBatchTaskResponse(this,AgentTaskResponse.Status.SUCCESS);
        agentBatchTaskResponse.setBatchResponse(resJsonArr);
        agentTaskResponse =  agentBatchTaskResponse;
	}

	/**
	 * Maps the exception to a FailureTaskResponse, and the first matching branch wins. The checks
	 * run in this order: agent exception, SQL exception, Mongo or illegal-argument exception,
	 * runtime exception whose message has both Avatica and Unauthorized, a message mentioning
	 * datastax or keyspace, and finally a choice by perform task.
	 */
	protected void handleException(Exception e) {
		DBConstants.printErrorLog(e);
		// Prefers the cause's message; the Mongo branch and the final unknown branch pass this
		// text on.
		String msg = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
		if (e instanceof ZRAgentException) {
			// For this database type, a table-or-view-not-found message rewraps the agent
			// exception with a schema-or-catalog error code. Any other agent exception is passed
			// through unchanged.
			if ("Databricks".equals(this.getDBDataSource().getSQLCredential().getDatabaseType()) && msg != null && msg.contains("TABLE_OR_VIEW_NOT_FOUND")) {
				agentTaskResponse = new FailureTaskResponse(this, new ZRAgentException(LocalDatabaseErrorCodes.DATABRICKSDB_INVALID_SCHEMA_OR_CATALOG_ERR, new Object[]{e.getMessage()}, e));
			} else {
				agentTaskResponse = new FailureTaskResponse(this, (ZRAgentException) e);
			}
            } else if (e instanceof SQLException) {
                agentTaskResponse = new FailureTaskResponse(this, new ZRAgentException(
                                LocalDatabaseErrorCodes.SQL_EXCEPTION, new Object[] { e.getMessage() }, e));
            } else if (e instanceof MongoException || e instanceof IllegalArgumentException) {
                // The cause's message must contain both substrings for the SSL certificate error
                // to be chosen.
                if (e.getCause() != null && e.getCause().getMessage() != null && e.getCause().getMessage().contains("8000")
                                && e.getCause().getMessage().contains("certificate validation failed")) {
                    agentTaskResponse = new FailureTaskResponse(this, new ZRAgentException(
                                    LocalDatabaseErrorCodes.SSL_CERTIFICATE_ERROR, new Object[] { e.getMessage() }, e));
                } else {
                    // Commas in the message become " . ", so "a,b" becomes "a . b"; a null message
                    // gives null arguments.
                    agentTaskResponse = new FailureTaskResponse(this,
                                    new ZRAgentException(MONGODB_CONNECTIVITY_EXCEPTION,
                                                    msg != null ? new Object[] { msg.replaceAll(",", " . ") } : null, e));
            }
        } else if (e instanceof RuntimeException && e.getMessage() != null && e.getMessage().contains("AvaticaRuntimeException")
                        && e.getMessage().contains("Unauthorized")) {// DRUID DB
        	agentTaskResponse = new FailureTaskResponse(this,
                    new ZRAgentException(LocalDatabaseErrorCodes.DRUID_CONN_DETAILS_ERROR, new Object[]{e.getMessage()}, e));
        }else if(e.getMessage() != null && (e.getMessage().contains("datastax") || e.getMessage().contains("keyspace"))) { //cassandra
            agentTaskResponse = new FailureTaskResponse(this, new ZRAgentException(LocalDatabaseErrorCodes.CONNECTION_ESTABLISH_ERROR_GENERAL, new Object[]{e.getMessage()}, e));
        	
        }else {
            // ODBC, OLEDB and .NET ODBC perform tasks report a third-party connectivity error with
            // the exception's own message. Any other perform task reports UNKNOWN_ERROR.
            String performTask=this.getDBDataSource().getSQLCredential().getPerformTask();
            if(performTask.equals(TasksList.ODBC.getValue()) || performTask.equals(TasksList.OLEDB.getValue()) || performTask.equals(TasksList.DOTNETODBC.getValue())) {
                agentTaskResponse = new FailureTaskResponse(this, new ZRAgentException(THIRDPARTY_CONNECTIVITY_ERROR, new Object[]{e.getMessage()}, e));
            }
            else{
                agentTaskResponse = new FailureTaskResponse(this,
                                new ZRAgentException(UNKNOWN_ERROR,
                                                msg != null ? new Object[] { msg.replaceAll(",", " . ") } : null, e));

            }
		}
	}

	@Override
	protected AgentTaskResponse performTask() {
			// Exceptions are not rethrown; handleException replaces agentTaskResponse with a
			// failure response.
			try {
				processTask();

			} catch (Exception e) {
				handleException(e);
			}
			try {
				// Runs even after a failure, so a failure response also carries the import user's
				// zuid. An error here also goes through handleException and replaces the response.
				boolean zrAccNo = getDBDataSource().getZRCredential().containsImportUserZuid();
				if (zrAccNo) {
					agentTaskResponse.setZuId(getDBDataSource().getZRCredential().getImportUserZuid());
				}
			} catch (Exception e) {
				handleException(e);
			}

		return agentTaskResponse;
	}
}
