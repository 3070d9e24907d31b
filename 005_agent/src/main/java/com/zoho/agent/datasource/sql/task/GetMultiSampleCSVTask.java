/*
 * Supplies an executor for multi-table sample CSV requests, but only when the data source's
 * perform task is a NoSQL task. The constructors just forward to AbstractDBTask.
 */
package com.zoho.agent.datasource.sql.task;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.datasource.sql.task.nosql.task.GetSampleCSVForNoSQLMultiTableTask;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.TasksList;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.framework.task.intrface.AbstractDBTask;

public class GetMultiSampleCSVTask extends AbstractDBTask {

	public GetMultiSampleCSVTask(long agentId, DBDataSource dbSource) throws Exception {
		super(agentId, dbSource);
	}

	public GetMultiSampleCSVTask(long agentId, long zsoId, DBDataSource dbSource) throws Exception {
		super(agentId, zsoId, dbSource);
	}

	public GetMultiSampleCSVTask(long agentId, String requestType, DBDataSource dbSource) throws Exception {
		super(agentId, requestType, dbSource);
	}

	public GetMultiSampleCSVTask(long agentId, long zsoId, String requestType, DBDataSource dbSource) throws Exception {
		super(agentId, zsoId, requestType, dbSource);
	}

	public GetMultiSampleCSVTask(AgentTaskMessage taskMessage) {
		super(taskMessage);
	}

	/**
	 * There is no JDBC or binary-file branch here. Any perform-task value that is not a NoSQL task
	 * returns null, so such sources get no executor from this task.
	 */
	@Override
	public ZATaskExecutor getTaskExecutorInstance() {
		SQLCredential sqlCredential = getDBDataSource().getSQLCredential();
		if (TasksList.isNoSqlDBTask(sqlCredential.getPerformTask())) {
			return new GetSampleCSVForNoSQLMultiTableTask(getDBDataSource());
		}
		return null;
	}
}
