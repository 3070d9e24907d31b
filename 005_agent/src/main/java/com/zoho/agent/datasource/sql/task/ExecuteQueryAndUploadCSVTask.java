/*
 * Picks one of three executors, JDBC, binary-file or NoSQL, from the perform-task string in the
 * data source's SQL credential. It then wraps that executor's output in a SuccessTaskResponse.
 * processTask calls executeTask on the inherited zaTaskExecutor field and stores the wrapped
 * result in agentTaskResponse.
 */
package com.zoho.agent.datasource.sql.task;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.task.binaryFiles.ExecuteQueryAndUploadCSVTaskForBinFiles;
import com.zoho.agent.datasource.sql.task.jdbc.ExecuteQueryAndUploadCSVTaskForJDBC;
import com.zoho.agent.datasource.sql.task.nosql.task.FetchNoSQLDataAndUploadCSVTask;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.SuccessTaskResponse;
import com.zoho.agent.framework.task.TasksList;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.framework.task.intrface.AbstractDBTask;

public class ExecuteQueryAndUploadCSVTask extends AbstractDBTask implements DBConstants {

	public ExecuteQueryAndUploadCSVTask(AgentTaskMessage taskMessage) {
		super(taskMessage);
	}

	/**
	 * Each constructor only forwards its arguments to AbstractDBTask. The overloads differ in
	 * whether a zsoId and a requestType are supplied.
	 */
	public ExecuteQueryAndUploadCSVTask(long agentId, DBDataSource dbSource) throws Exception{
		super(agentId, dbSource);
	}

	public ExecuteQueryAndUploadCSVTask(long agentId, long zsoId, DBDataSource dbSource) throws Exception{
		super(agentId, zsoId, dbSource);
	}

	public ExecuteQueryAndUploadCSVTask(long agentId, String requestType, DBDataSource dbSource) throws Exception{
		super(agentId, requestType, dbSource);
	}

	public ExecuteQueryAndUploadCSVTask(long agentId, long zsoId, String requestType, DBDataSource dbSource) throws Exception{
		super(agentId, zsoId, requestType, dbSource);
	}

	/**
	 * Checks run in order: an exact JDBC match first, then the binary-file test, then the NoSQL
	 * test. A value that matches none of them returns null. Only the JDBC executor receives the
	 * task message; the binary-file executor receives the perform-task string itself.
	 */
	@Override
	public ZATaskExecutor getTaskExecutorInstance() {
		String performTask = getDBDataSource().getSQLCredential().getPerformTask();
		if (performTask.equals(TasksList.JDBC.getValue())) {
			return new ExecuteQueryAndUploadCSVTaskForJDBC(getDBDataSource(), getTaskMessage());
		} else if (TasksList.isBinFileTask(performTask)) {
			return new ExecuteQueryAndUploadCSVTaskForBinFiles(getDBDataSource(), performTask);
		} else if (TasksList.isNoSqlDBTask(performTask)) {
			return new FetchNoSQLDataAndUploadCSVTask(getDBDataSource());
		}
		return null;
	}

	/**
	 * zaTaskExecutor must be non-null here. Any exception from executeTask propagates out and
	 * leaves agentTaskResponse unchanged.
	 */
	@Override
	protected void processTask() throws Exception {
		SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
		successTaskResponse.setResponse(zaTaskExecutor.executeTask());
		agentTaskResponse = successTaskResponse;
	}

}
