/*
 * Runs each configured module's select query and uploads its result, then returns one output per
 * module together with the connection ID. executeTask obtains a SQLSource for the credential, and
 * processDBModulesAndPushDataToZR loops over the modules in order. taskMessage only supplies
 * SKIPVALIDATINGQUERY; with the one-argument constructor it is null and query validation is not
 * skipped.
 */
package com.zoho.agent.datasource.sql.task.jdbc;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.SQLSource;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.ZATaskExecutor;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is responsible for creating and uploading files to ZReports for JDBC type databases
 */

public class ExecuteQueryAndUploadCSVTaskForJDBC extends ZATaskExecutor implements DBConstants
{ 
	private static final Logger LOGGER = Logger.getLogger(ExecuteQueryAndUploadCSVTaskForJDBC.class.getName());
	private AgentTaskMessage taskMessage;
	
	public ExecuteQueryAndUploadCSVTaskForJDBC(DBDataSource dbDataSource)
	{
		super(dbDataSource);
	}
	
	public ExecuteQueryAndUploadCSVTaskForJDBC(DBDataSource dbDataSource,AgentTaskMessage taskMessage)
	{
		super(dbDataSource);
		this.taskMessage=taskMessage;
	}

	@Override
	public JSONObject executeTask() throws Exception 
	{ 
	   return processDBModulesAndPushDataToZR(SQLSource.getInstance(dbDataSource.getSQLCredential()));
	}

	private JSONObject processDBModulesAndPushDataToZR(SQLSource sql) throws Exception 
	{
		JSONArray outputArray=new JSONArray();
		for(DBModule dbModule : dbDataSource.getDbModules()) 
		{	
			// The skip flag is true only when taskMessage exists and its SKIPVALIDATINGQUERY value
			// parses as true, defaulting to "false"; an exception from any module stops the loop,
			// so earlier results are not returned.
			outputArray.put(sql.executeQueryAndUploadData(dbModule.getSelectQuery(sql), dbModule.getImportParams(), dbDataSource.getZRCredential(), dbDataSource.getSQLCredential().getDatabaseType(), dbModule.getTableNameInReports(), dbModule.getModuleId(), dbModule.getImportType(), taskMessage != null && Boolean.parseBoolean(taskMessage.getParam("SKIPVALIDATINGQUERY", "false")), dbModule.getModuleType()));
		}
		// RESULT entries follow the iteration order of getDbModules.
		return new JSONObject().put("RESULT", outputArray).put("CONNECTIONID", dbDataSource.getConnectionId());
	}
}
