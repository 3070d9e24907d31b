/*
 * Builds the task that fetches data-source information, picking an executor from the credential's
 * perform-task value. JDBC, binary-file and MongoDB or Cosmos DB sources each get their own
 * executor, and any other value yields null.
 */
package com.zoho.agent.datasource.sql.task;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.task.binaryFiles.GetDataSourceInfoTaskForBinFiles;
import com.zoho.agent.datasource.sql.task.jdbc.GetDataSourceInfoTaskForJDBC;
import com.zoho.agent.datasource.sql.task.nosql.task.GetDataSourceInfoForNoSQLTask;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.TasksList;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.framework.task.intrface.AbstractDBTask;

public class GetDataSourceInfoTask extends AbstractDBTask {
	public GetDataSourceInfoTask(long agentId, DBDataSource dataSource) throws Exception {
		super(agentId, dataSource);
	}
	public GetDataSourceInfoTask(AgentTaskMessage message){
		super(message);
	}

	@Override
    public ZATaskExecutor getTaskExecutorInstance() {
    	// Comparisons call equals on this value, so a null perform-task throws
    	// NullPointerException.
    	String taskType = getDBDataSource().getSQLCredential().getPerformTask();
    	if( taskType.equals(TasksList.JDBC.getValue()) ){
            return new GetDataSourceInfoTaskForJDBC(getDBDataSource());
        }
		else if( TasksList.isBinFileTask(taskType) ){
            // Unlike the sample and table tasks, the binary-file executor here gets only the data
            // source, not the task type.
            return new GetDataSourceInfoTaskForBinFiles(getDBDataSource());
        }
		else if( taskType.equals(TasksList.NOSQLMONGODB.getValue()) || taskType.equals(TasksList.NOSQLCOSMOSDB.getValue()) ){
            return new GetDataSourceInfoForNoSQLTask(getDBDataSource());
		}
        return null;
    }
}
