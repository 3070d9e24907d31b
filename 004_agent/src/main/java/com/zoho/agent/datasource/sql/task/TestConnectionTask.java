/*
 * Chooses the executor that tests a connection to the data source, switching on the perform-task
 * string of its SQL credential between JDBC, binary-file and NoSQL executors, and returning null
 * for any other value.
 */
package com.zoho.agent.datasource.sql.task;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.task.binaryFiles.TestConnectionTaskForBinFiles;
import com.zoho.agent.datasource.sql.task.jdbc.TestConnectionTaskForJDBC;
import com.zoho.agent.datasource.sql.task.nosql.TestConnectionTaskForNoSQL;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.TasksList;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.framework.task.intrface.AbstractDBTask;

public class TestConnectionTask extends AbstractDBTask{

	public TestConnectionTask(AgentTaskMessage taskMessage)
	{
		super(taskMessage);
	}
	
	public TestConnectionTask(long agentId, DBDataSource dbDataSource) throws Exception
	{
		super(agentId, dbDataSource);
	}

	public TestConnectionTask(long agentId, long zsoId, DBDataSource dbDataSource) throws Exception
	{
		super(agentId, zsoId, dbDataSource);
	}
	
	@Override
	public ZATaskExecutor getTaskExecutorInstance()
	{
		String performTask = getDBDataSource().getSQLCredential().getPerformTask();
		// The branches are checked in order and the first match wins, and equals requires a
		// non-null perform-task string.
		if(performTask.equals(TasksList.JDBC.getValue()))
		{
			return new TestConnectionTaskForJDBC(getTaskId(), getDBDataSource());
		}
		else if(TasksList.isBinFileTask(performTask))
		{
			// The FILENAME parameter comes from the task message. No constructor in this class
			// sets it, so it must arrive with the message.
			return new TestConnectionTaskForBinFiles(getTaskId(), getDBDataSource(), performTask, taskMessage.getParam("FILENAME"));
		}
		else if(TasksList.isNoSqlDBTask(performTask))
		{
			return new TestConnectionTaskForNoSQL(getTaskId(), getDBDataSource());
		}
		return null;
	}
}
