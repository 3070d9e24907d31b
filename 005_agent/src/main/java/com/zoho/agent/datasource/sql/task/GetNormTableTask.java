/*
 * Supplies the NoSQL table-list executor when the data source's perform task is a NoSQL task. The
 * constructors only forward their arguments to AbstractDBTask.
 */
package com.zoho.agent.datasource.sql.task;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.datasource.sql.task.nosql.task.GetTablesListForNormNoSQLTask;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.TasksList;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.framework.task.intrface.AbstractDBTask;

public class GetNormTableTask extends AbstractDBTask {

	public GetNormTableTask(long agentId, DBDataSource dbSource) throws Exception {
		super(agentId, dbSource);
	}

	public GetNormTableTask(long agentId, long zsoId, DBDataSource dbSource) throws Exception {
		super(agentId, zsoId, dbSource);
	}

	public GetNormTableTask(long agentId, String requestType, DBDataSource dbSource) throws Exception {
		super(agentId, requestType, dbSource);
	}

	public GetNormTableTask(long agentId, long zsoId, String requestType, DBDataSource dbSource) throws Exception {
		super(agentId, zsoId, requestType, dbSource);
	}

	public GetNormTableTask(AgentTaskMessage taskMessage) {
		super(taskMessage);
	}

	/**
	 * Only the NoSQL test is made. JDBC, binary-file or any other perform-task value returns null,
	 * so no executor is available for those sources.
	 */
	@Override
	public ZATaskExecutor getTaskExecutorInstance() {
		SQLCredential sqlCredential = getDBDataSource().getSQLCredential();
		if (TasksList.isNoSqlDBTask(sqlCredential.getPerformTask())) {
			return new GetTablesListForNormNoSQLTask(getDBDataSource());
		}
		return null;
	}

}
