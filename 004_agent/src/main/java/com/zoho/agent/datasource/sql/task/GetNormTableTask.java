/*
 * Supplies the executor that lists tables for the norm NoSQL case. It builds an executor only when
 * the data source's perform-task string is a NoSQL task.
 */
package com.zoho.agent.datasource.sql.task;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.datasource.sql.task.nosql.task.GetTablesListForNormNoSQLTask;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.TasksList;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.framework.task.intrface.AbstractDBTask;

public class GetNormTableTask extends AbstractDBTask{

	public GetNormTableTask(long agentId, DBDataSource dbDataSource) throws Exception
	{
		super(agentId, dbDataSource);
	}

	public GetNormTableTask(long agentId, long zsoId, DBDataSource dbDataSource) throws Exception
	{
		super(agentId, zsoId, dbDataSource);
	}

	public GetNormTableTask(long agentId, String requestType, DBDataSource dbDataSource) throws Exception
	{
		super(agentId, requestType, dbDataSource);
	}

	public GetNormTableTask(long agentId, long zsoId, String requestType, DBDataSource dbDataSource) throws Exception
	{
		super(agentId, zsoId, requestType, dbDataSource);
	}

	public GetNormTableTask(AgentTaskMessage taskMessage)
	{
		super(taskMessage);
	}

	@Override
	public ZATaskExecutor getTaskExecutorInstance()
	{
		// The perform-task value comes from the SQL credential attached to the data source, and
		// the executor gets the task id and the data source.
		SQLCredential sqlCredential = getDBDataSource().getSQLCredential();
		if(TasksList.isNoSqlDBTask(sqlCredential.getPerformTask()))
		{
			return new GetTablesListForNormNoSQLTask(getTaskId(), getDBDataSource());
		}
		// JDBC, binary-file and any other non-NoSQL values get null, as no executor exists for
		// them here.
		return null;
	}
	

}
