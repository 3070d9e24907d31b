/*
 * Builds the task that runs a query on a data source and uploads the result as CSV, handing the
 * work to an executor picked by the source type. getTaskExecutorInstance reads the credential's
 * perform-task value and chooses a JDBC, binary-file or NoSQL executor. processTask then runs the
 * inherited zaTaskExecutor and wraps its result in a success response.
 */
package com.zoho.agent.datasource.sql.task;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.task.binaryFiles.ExecuteQueryAndUploadCSVTaskForBinFiles;
import com.zoho.agent.datasource.sql.task.jdbc.ExecuteQueryAndUploadCSVTaskForJDBC;
import com.zoho.agent.datasource.sql.task.nosql.task.FetchNoSQLDataAndUploadCSVTask;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.SuccessTaskResponse;
import com.zoho.agent.framework.task.TasksList;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.framework.task.intrface.AbstractDBTask;

/**
 * <code>ExecuteQueryAndUploadCSVTask</code> task is used to execute query and upload the data
 */
public class ExecuteQueryAndUploadCSVTask extends AbstractDBTask implements DBConstants {

    public ExecuteQueryAndUploadCSVTask(long agentId, DBDataSource source) throws Exception {
        super(agentId, source);
    }

    public ExecuteQueryAndUploadCSVTask(long agentId, long importJobId, DBDataSource source) throws Exception {
        super(agentId, importJobId, source);
    }

    public ExecuteQueryAndUploadCSVTask(long agentId, String action, DBDataSource dbDataSource) throws Exception {
		super(agentId, action, dbDataSource);
	}

	public ExecuteQueryAndUploadCSVTask(long agentId, long importJobId, String action, DBDataSource dbDataSource) throws Exception {
		super(agentId, importJobId, action, dbDataSource);
	}

	public ExecuteQueryAndUploadCSVTask(AgentTaskMessage message) {
        super(message);
    }

    /**
     * Returns TaskExecutor instance based on the database provider
     *
     * @return {@link ZATaskExecutor}- instance of the TaskExecutor
     */
    @Override
    public ZATaskExecutor getTaskExecutorInstance() {
        // The perform-task value alone decides the executor, and it is checked in order: JDBC,
        // then binary files, then MongoDB or Cosmos DB. A null value throws NullPointerException
        // at the first equals call.
        String taskType = getDBDataSource().getSQLCredential().getPerformTask();
        if( taskType.equals(TasksList.JDBC.getValue()) ){
            return new ExecuteQueryAndUploadCSVTaskForJDBC(getDBDataSource());
        }
        else if( TasksList.isBinFileTask(taskType) ){
            // Only this branch passes the task type on to the executor.
            return new ExecuteQueryAndUploadCSVTaskForBinFiles(getDBDataSource(), taskType);
        }
        else if( taskType.equals(TasksList.NOSQLMONGODB.getValue()) || taskType.equals(TasksList.NOSQLCOSMOSDB.getValue()) ){
            return new FetchNoSQLDataAndUploadCSVTask(getDBDataSource());
        }
        // Any other task type has no executor, so null is returned.
        return null;
    }

    /**
     * Calls {@link ZATaskExecutor} executeTask method and send the result as SuccessTaskResponse
     *
     * @throws Exception if any error happens
     */
    @Override
    protected void processTask() throws Exception {
        // The response is tied to this task. If executeTask throws, agentTaskResponse is not
        // assigned here and the exception reaches the caller.
        SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
        successTaskResponse.setResponse(zaTaskExecutor.executeTask());
        this.agentTaskResponse = successTaskResponse;
    }
}
