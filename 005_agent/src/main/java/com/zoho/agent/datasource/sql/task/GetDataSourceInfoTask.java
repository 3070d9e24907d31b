/*
 * Chooses the executor for a data-source-info request from the perform-task string in the data
 * source's SQL credential, picking JDBC, binary-file or NoSQL. Beyond its forwarding constructors,
 * the class adds nothing but this choice.
 */
package com.zoho.agent.datasource.sql.task;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.task.binaryFiles.GetDataSourceInfoTaskForBinFiles;
import com.zoho.agent.datasource.sql.task.jdbc.GetDataSourceInfoTaskForJDBC;
import com.zoho.agent.datasource.sql.task.nosql.task.GetDataSourceInfoForNoSQLTask;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.TasksList;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.framework.task.intrface.AbstractDBTask;

public class GetDataSourceInfoTask extends AbstractDBTask {

	public GetDataSourceInfoTask(AgentTaskMessage taskMessage) {
		super(taskMessage);
	}

	public GetDataSourceInfoTask(long agentId, DBDataSource dbSource) throws Exception {
		super(agentId, dbSource);
	}

	public GetDataSourceInfoTask(long agentId, long zsoId, DBDataSource dbSource) throws Exception {
		super(agentId, zsoId, dbSource);
	}

	/**
	 * Checks an exact JDBC match first, then the binary-file test, then the NoSQL test. Any other
	 * value yields null. Each executor receives only the data source.
	 */
	@Override
	public ZATaskExecutor getTaskExecutorInstance() {
		String performTask = getDBDataSource().getSQLCredential().getPerformTask();
		if (performTask.equals(TasksList.JDBC.getValue())) {
			return new GetDataSourceInfoTaskForJDBC(getDBDataSource());
		} else if (TasksList.isBinFileTask(performTask)) {
			return new GetDataSourceInfoTaskForBinFiles(getDBDataSource());
		} else if (TasksList.isNoSqlDBTask(performTask)) {
			return new GetDataSourceInfoForNoSQLTask(getDBDataSource());
		}
		return null;
	}

}
