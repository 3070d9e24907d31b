/*
 * Builds the task that fetches sample CSV data, choosing an executor from the credential's
 * perform-task value. JDBC and MongoDB or Cosmos DB sources get their own executors. Binary-file
 * sources get an executor that also receives the task type, and unmatched types yield null.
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

/**
 * <code>GetSampleCSVTask</code> task is used to fetch sample data from database
 */
public class GetSampleCSVTask extends AbstractDBTask implements DBConstants {

    public GetSampleCSVTask(long agentId, DBDataSource source) throws Exception {
        super(agentId, source);
    }

    public GetSampleCSVTask(long agentId, long importJobID, DBDataSource source) throws Exception {
        super(agentId, importJobID, source);
    }

    public GetSampleCSVTask(AgentTaskMessage message) {
        super(message);
    }

    /**
     * Returns the instance of {@link ZATaskExecutor}
     *
     * @return {@link ZATaskExecutor} - returns instance of the TaskExecutor
     */
	@Override
	public ZATaskExecutor getTaskExecutorInstance() {
		// The checks run in order, JDBC first. A null perform-task throws NullPointerException on
		// the first equals.
		String taskType = getDBDataSource().getSQLCredential().getPerformTask();
		if( taskType.equals(TasksList.JDBC.getValue()) ){
			return new GetSampleCSVTaskForJDBC(getDBDataSource());
		}
		else if( TasksList.isBinFileTask(taskType) ){
            // The task type is passed along so the binary-file executor receives the exact type
            // that matched.
            return new GetSampleCSVTaskForBinFiles(getDBDataSource(), taskType);
        }
		else if( taskType.equals(TasksList.NOSQLMONGODB.getValue()) || taskType.equals(TasksList.NOSQLCOSMOSDB.getValue()) ){
			return new GetSampleCSVForNoSQLTask(getDBDataSource());
        }
		// No executor exists for unmatched types, so null is returned.
		return null;
	}
}
