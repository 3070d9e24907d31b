/*
 * Picks the executor that lists tables for a data source by branching on the credential's
 * perform-task value: JDBC first, then binary-file tasks, then NoSQL. An optional file name
 * travels in the task message under FILENAME and is passed only to the binary-file executor.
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

public class GetTablesTask extends AbstractDBTask
{

	public GetTablesTask(AgentTaskMessage taskMessage) 
	{
		super(taskMessage);
	}
	
	public GetTablesTask(long agentId, DBDataSource dbDataSource) 
	throws Exception 
	{
		super(agentId, dbDataSource);
	}

	public GetTablesTask(long agentId, long zsoId, DBDataSource dbDataSource) 
	throws Exception 
	{
		super(agentId, zsoId , dbDataSource);
	}
	
	public GetTablesTask(long agentId, DBDataSource dbDataSource, String fileName) 
	throws Exception 
	{
		super(agentId, dbDataSource);
		// Stored in the task message so that getTaskExecutorInstance can read it back when it
		// builds the binary-file executor.
		this.taskMessage.setParam("FILENAME", fileName);
	}
	
	@Override
	public ZATaskExecutor getTaskExecutorInstance() 
	{
		String performTask = getDBDataSource().getSQLCredential().getPerformTask();
		if(performTask.equals(TasksList.JDBC.getValue())) 
		{
			return new GetTablesTaskForJDBC(getDBDataSource());
		}
		else if(TasksList.isBinFileTask(performTask)) 
		{
			// Reads back the file name stored by the four-argument constructor, if one was given.
			return new GetTablesTaskForBinFiles(getDBDataSource(),performTask,taskMessage.getParam("FILENAME"));
		}
		else if(TasksList.isNoSqlDBTask(performTask)) 
		{
			return new GetNoSQLTableTask(getDBDataSource());
		}
		// Unrecognized perform-task values give no executor.
		return null;
	}

}
