/*
 * Supplies the executor for table metadata requests, which is always the NoSQL metadata executor.
 */
package com.zoho.agent.datasource.sql.task;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.task.nosql.task.GetTableMetaTaskForNoSQL;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.framework.task.intrface.AbstractDBTask;

public class GetTableMetaTask extends AbstractDBTask
{
	public GetTableMetaTask(AgentTaskMessage taskMessage)
	{
		super(taskMessage);
	}
	
	public GetTableMetaTask(long agentId, DBDataSource dbDataSource) throws Exception
	{
		super(agentId, dbDataSource);
	}
	public GetTableMetaTask(long agentId, long zsoId, DBDataSource dbDataSource) throws Exception
	{
		super(agentId, zsoId, dbDataSource);
	}
	@Override
	public ZATaskExecutor getTaskExecutorInstance()
	{
		// No check of the perform-task string is made, so JDBC and binary-file data sources also
		// get the NoSQL executor.
		return new GetTableMetaTaskForNoSQL(getTaskId(), getDBDataSource());
	}
}
