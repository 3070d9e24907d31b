/*
 * Builds the task that lists tables, with an executor chosen by the credential's perform-task
 * value. One constructor stores a file name in the task message as FILENAME.
 * getTaskExecutorInstance later reads that value for binary-file sources, so the name travels with
 * the message until the executor is built.
 */
package com.zoho.agent.datasource.sql.task;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.task.binaryFiles.GetTablesTaskForBinFiles;
import com.zoho.agent.datasource.sql.task.jdbc.GetTablesTaskForJDBC;
import com.zoho.agent.datasource.sql.task.nosql.task.GetNoSQLTableTask;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.TasksList;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.framework.task.intrface.AbstractDBTask;

public class GetTablesTask extends AbstractDBTask {
	public GetTablesTask(long agentId, DBDataSource source) throws Exception {
		super(agentId, source);
	}

	public GetTablesTask(long agentId, long importAgentJobType, DBDataSource source) throws Exception {
		super(agentId, importAgentJobType, source);
	}

	public GetTablesTask(AgentTaskMessage message) {
		super(message);
	}

	/**
	 * Calls the two-argument base constructor, then records fileName under FILENAME. The
	 * binary-file branch reads it back from the same message.
	 */
	public GetTablesTask(long agentId, DBDataSource sqlSource, String fileName) throws Exception {
		super(agentId, sqlSource);
		this.taskMessage.setParam("FILENAME", fileName);
	}

	/**
	 * Returns TaskExecutor instance based on the database provider
	 * @return {@link ZATaskExecutor}- instance of the TaskExecutor
	 */
	@Override
	public ZATaskExecutor getTaskExecutorInstance() {
		String taskType = getDBDataSource().getSQLCredential().getPerformTask();
		if( taskType.equals(TasksList.JDBC.getValue()) ){
			return new GetTablesTaskForJDBC(getDBDataSource());
		}
		else if( TasksList.isBinFileTask(taskType) ){
			// FILENAME is whatever the task message holds. For tasks built without the file-name
			// constructor, that comes from the incoming message.
			return new GetTablesTaskForBinFiles(getDBDataSource(), taskType, taskMessage.getParam("FILENAME"));
		}
		else if( taskType.equals(TasksList.NOSQLMONGODB.getValue()) || taskType.equals(TasksList.NOSQLCOSMOSDB.getValue()) ){
			return new GetNoSQLTableTask(getDBDataSource());
		}
		// JDBC, binary-file and MongoDB or Cosmos DB are the only matched types, and any other
		// yields null.
		return null;
	}
}
