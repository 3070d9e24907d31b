/*
 * Chooses the executor that builds a sample CSV for a data source, based on the perform-task value
 * in its SQL credential. JDBC is matched by equality first, then binary-file tasks, then NoSQL
 * tasks. The JDBC executor also receives the task message, while the binary-file executor receives
 * the task type.
 */
package com.zoho.agent.datasource.sql.task;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.task.binaryFiles.GetSampleCSVTaskForBinFiles;
import com.zoho.agent.datasource.sql.task.jdbc.GetSampleCSVTaskForJDBC;
import com.zoho.agent.datasource.sql.task.nosql.task.GetSampleCSVForNoSQLTask;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.TasksList;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.framework.task.intrface.AbstractDBTask;

public class GetSampleCSVTask extends AbstractDBTask implements DBConstants
{
	public GetSampleCSVTask(AgentTaskMessage taskMessage) 
	{
		super(taskMessage);
	}

	public GetSampleCSVTask(long agentId, DBDataSource dbDataSource) 
	throws Exception 
	{
		super(agentId, dbDataSource);
	}

	public GetSampleCSVTask(long agentId, long zsoId, DBDataSource dbDataSource) 
	throws Exception
	{
		super(agentId, zsoId, dbDataSource);
	}

	@Override
	public ZATaskExecutor getTaskExecutorInstance() 
	{
		String performTask = getDBDataSource().getSQLCredential().getPerformTask();
		// The call is made on the credential's value, so a null perform-task value throws here
		// before any branch is tried.
		if(performTask.equals(TasksList.JDBC.getValue())) 
		{
			return new GetSampleCSVTaskForJDBC(getDBDataSource(),getTaskMessage());
		}
		else if(TasksList.isBinFileTask(performTask)) 
		{
			return new GetSampleCSVTaskForBinFiles(getDBDataSource(),performTask);
		}
		else if(TasksList.isNoSqlDBTask(performTask))
		{
			return new GetSampleCSVForNoSQLTask(getDBDataSource());
		}
		// Any other perform-task value yields no executor.
		return null;
	}

}
