/*
 * A database task type whose five constructors pass their arguments unchanged to the matching
 * AbstractDBTask constructors, and whose performTask hands back the inherited agentTaskResponse
 * field without doing any work of its own. Implementing DBConstants puts that interface's
 * constants in scope without qualification.
 */
package com.zoho.agent.nosql.mongodb.task;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.framework.task.intrface.AbstractDBTask;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;

public class FetchMongoDataAndUploadCSVTask extends AbstractDBTask implements DBConstants {

	/**
	 * Each constructor that takes agentID declares Exception, so callers must handle it; the
	 * AgentTaskMessage constructor declares nothing.
	 */
	public FetchMongoDataAndUploadCSVTask(long agentID,DBDataSource dbDataSource) throws Exception {
		super(agentID,dbDataSource);		
	}
	
	public FetchMongoDataAndUploadCSVTask(long agentID,long zsoid,DBDataSource dbDataSource) throws Exception {
		super(agentID,zsoid,dbDataSource);
	}

	public FetchMongoDataAndUploadCSVTask(long agentID,String requestType,DBDataSource dbDataSource) throws Exception {
		super(agentID,requestType,dbDataSource);
	}
	
	public FetchMongoDataAndUploadCSVTask(long agentID,long zsoid,String requestType,DBDataSource dbDataSource) throws Exception {
		super(agentID,zsoid,requestType,dbDataSource);
	}

	public FetchMongoDataAndUploadCSVTask(AgentTaskMessage agentTaskMessage) {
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
