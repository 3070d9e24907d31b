/*
 * Runs one query for live connect directly in performTask, so getTaskExecutorInstance always
 * returns null. The query text comes from the data-source modules and is run through SQLSource.
 * The rows are serialized into a JSON batch under the "QUERYRESULT" label and returned as a
 * success response, with failures turned into failure responses. The ResultSet and the connection
 * are closed in finally.
 */
package com.zoho.agent.datasource.sql.task;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.SQLSource;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.framework.task.AgentBatchTaskResponse;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.FailureTaskResponse;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.framework.task.intrface.AbstractDBTask;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.agent.utils.AgentConstants;

import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GetResultForQueryTask extends AbstractDBTask {
	private static final Logger LOGGER = Logger.getLogger(GetResultForQueryTask.class.getName());

	public GetResultForQueryTask(long agentId, DBDataSource source) throws Exception {
		super(agentId, source);
	}

	public GetResultForQueryTask(long agentId, long importAgentJobType, DBDataSource source) throws Exception {
		super(agentId, importAgentJobType, source);
	}

	public GetResultForQueryTask(AgentTaskMessage message) {
		super(message);
	}

	@Override
	protected AgentTaskResponse performTask(){
		SQLSource sql=SQLSource.getInstance(getDBDataSource().getSQLCredential());
		ResultSet rs = null;
		try {
			String queryString="";
			DBDataSource dbDataSource = getDBDataSource();
			// Each module overwrites queryString, so only the last module's query runs. With no
			// modules, the initial empty string is kept.
			for(DBModule dbModule:dbDataSource.getDbModules()) {
				queryString = dbModule.getQueryToExecute();
			}
			// The connection is opened only after the modules are read, but still inside try, so
			// finally closes it.
			sql.setConnection();
			// A null query skips execution and leaves rs null, and that null is still passed to
			// the serialization calls.
			if(queryString != null) {
				rs=sql.getResultSetFromQuery(queryString);
			}
			AgentBatchTaskResponse agentBatchTaskResponse = new AgentBatchTaskResponse(this, AgentTaskResponse.Status.SUCCESS);
			agentBatchTaskResponse.setBatchResponse(sql.getBatchAsJsonArray(sql.getSerializedStrForResultSet(rs), "QUERYRESULT", rs));
			// The ZUID is attached only when the credential holds one and AgentConstants has a
			// refresh token for it.
			if (getDBDataSource().getZRCredential().containsImportUserZuid()) {
				Long zuId = dbDataSource.getZRCredential().getImportUserZuid();
				if (AgentConstants.getRefreshToken(zuId) != null) {
					agentBatchTaskResponse.setZuId(zuId);
				}
			}
			return agentBatchTaskResponse;
		} catch (ZRAgentException e) {
			return new FailureTaskResponse(this, e);
		} catch (Exception e) {
			// Exceptions other than ZRAgentException are wrapped with UNKNOWN_ERROR and the
			// original message.
			return new FailureTaskResponse(this, new ZRAgentException(UNKNOWN_ERROR, new Object[]{e.getMessage()}, e));
		}finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					// This log records only the message, not the exception.
					LOGGER.log(Level.SEVERE, "Exception in closing resultset - Live Connect Query Result");
				}
			}
			sql.closeConnection();
		}
	}

	@Override
	public ZATaskExecutor getTaskExecutorInstance() {
		return null;
	}
}
