/*
 * A database task type whose three constructors forward agentID, an optional zsoid and a
 * DBDataSource, or an AgentTaskMessage, straight to AbstractDBTask; performTask returns the
 * inherited agentTaskResponse as it stands.
 */
package com.zoho.agent.nosql.mongodb.task;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.framework.task.intrface.AbstractDBTask;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;

public class GetCollectionTask extends AbstractDBTask  {

	public GetCollectionTask(long agentID, DBDataSource dbDataSource) throws Exception {
		super(agentID, dbDataSource);
	}
	
	public GetCollectionTask(long agentID,long zsoid, DBDataSource dbDataSource) throws Exception {
		super(agentID, zsoid, dbDataSource);
	}
	

	/**
	 * Unlike the two constructors above, this one declares no checked exception.
	 */
	public GetCollectionTask(AgentTaskMessage agentTaskMessage) {
		super(agentTaskMessage);
	}

	@Override
	public ZATaskExecutor getTaskExecutorInstance() {
		return null;
	}

	@Override
	protected AgentTaskResponse performTask() {
		return agentTaskResponse;
	}

}
