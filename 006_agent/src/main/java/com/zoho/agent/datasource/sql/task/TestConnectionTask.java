package com.zoho.agent.datasource.sql.task;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.task.binaryFiles.TestConnectionTaskForBinFiles;
import com.zoho.agent.datasource.sql.task.jdbc.TestConnectionTaskForJDBC;
import com.zoho.agent.datasource.sql.task.nosql.TestConnectionTaskForNoSQL;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.TasksList;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.framework.task.intrface.AbstractDBTask;

/**
 * This class is responsible to form task objects for Test Connection operation
 */
public class TestConnectionTask extends AbstractDBTask {

	/**
	 * Constructs the TestConnectionTask object
	 * @param dataSource Source credential
	 * @throws Exception if any error happens
	 */
	public TestConnectionTask(long agentRequestId, DBDataSource dataSource) throws Exception {
		super(agentRequestId, dataSource);
	}

	/**
	 * Constructs the TestConnectionTask object from the taskmessage
	 * @param taskMessage task message from the server
	 */
	public TestConnectionTask(AgentTaskMessage taskMessage) {
		super(taskMessage);
	}

	/**
	 * Returns TestConnectionTaskFor 'X' instance based on the database provider
	 * @return {@link ZATaskExecutor} - instance of the TestConnectionTaskFor 'X'
	 */
	@Override
	public ZATaskExecutor getTaskExecutorInstance() {
    	// The perform-task value selects the executor and must not be null. JDBC is checked first,
    	// then the bin-file types, then MongoDB or Cosmos DB. Any other type yields null.
    	String taskType = getDBDataSource().getSQLCredential().getPerformTask();
    	if( taskType.equals(TasksList.JDBC.getValue()) ){
			return new TestConnectionTaskForJDBC(getDBDataSource());
		}
		else if( TasksList.isBinFileTask(taskType) ){
            // FILENAME is read from the task message. No constructor in this class sets it.
            return new TestConnectionTaskForBinFiles(getDBDataSource(), taskType, taskMessage.getParam("FILENAME"));
        }
		else if( taskType.equals(TasksList.NOSQLMONGODB.getValue()) || taskType.equals(TasksList.NOSQLCOSMOSDB.getValue()) ){
            return new TestConnectionTaskForNoSQL(getDBDataSource());
        }
        return null;
    }
}
