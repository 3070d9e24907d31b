/*
 * Builds the task that fetches multi-table sample CSV data, and only NoSQL sources are supported.
 * getTaskExecutorInstance returns a NoSQL multi-table executor when the credential's perform-task
 * value is MongoDB or Cosmos DB. Every other value, including JDBC and binary files, yields null.
 */
package com.zoho.agent.datasource.sql.task;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.datasource.sql.task.nosql.task.GetSampleCSVForNoSQLMultiTableTask;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.TasksList;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.framework.task.intrface.AbstractDBTask;

/**
 * <code>GetMultiSampleCSVTask</code> task is used to fetch sample data from database
 */
public class GetMultiSampleCSVTask extends AbstractDBTask {

    public GetMultiSampleCSVTask(long agentId, DBDataSource source) throws Exception {
        super(agentId, source);
    }

    public GetMultiSampleCSVTask(long agentId, long importJobID, DBDataSource source) throws Exception {
        super(agentId, importJobID, source);
    }

    public GetMultiSampleCSVTask(long agentId, String action, DBDataSource dbDataSource) throws Exception {
		super(agentId, action, dbDataSource);
	}

	public GetMultiSampleCSVTask(long agentId, long importJobId, String action, DBDataSource dbDataSource) throws Exception {
		super(agentId, importJobId, action, dbDataSource);
	}

	public GetMultiSampleCSVTask(AgentTaskMessage message) {
        super(message);
    }

    /**
     * Returns the instance of {@link ZATaskExecutor}
     *
     * @return {@link ZATaskExecutor} - returns instance of the TaskExecutor
     */
	@Override
	public ZATaskExecutor getTaskExecutorInstance() {
		SQLCredential credential = getDBDataSource().getSQLCredential();
		// The perform-task value is read twice, once for each comparison. A null value throws
		// NullPointerException at the first equals.
		if( credential.getPerformTask().equals(TasksList.NOSQLMONGODB.getValue()) || credential.getPerformTask().equals(TasksList.NOSQLCOSMOSDB.getValue()) ){
			return new GetSampleCSVForNoSQLMultiTableTask(getDBDataSource());
		}
		// There is no JDBC or binary-file branch here, so those source types get no executor.
		return null;
	}
}
