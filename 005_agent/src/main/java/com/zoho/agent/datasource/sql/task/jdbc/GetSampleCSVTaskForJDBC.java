/*
 * Builds sample CSV text for each DB module, shown during mapping, together with its reports table
 * name and lookup details. A first pass collects every module's table name so each module's lookup
 * resolution can see the whole set. One connection is then opened, each module's sample query is
 * written to a string, and the connection is closed in finally.
 */
package com.zoho.agent.datasource.sql.task.jdbc;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.SQLSource;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.ZATaskExecutor;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is responsible for getting the sampleCSV's of all the DB modules which will be shown during mapping
 */
public class GetSampleCSVTaskForJDBC extends ZATaskExecutor implements DBConstants
{ 
private static final Logger LOGGER = Logger.getLogger(GetSampleCSVTaskForJDBC.class.getName());
private AgentTaskMessage taskMessage;
	
public GetSampleCSVTaskForJDBC(DBDataSource dbDataSource)
{
	super(dbDataSource);
}

public GetSampleCSVTaskForJDBC(DBDataSource dbDataSource,AgentTaskMessage taskMessage)
{
	super(dbDataSource);
	this.taskMessage=taskMessage;
}

	@Override
	public JSONObject executeTask() throws Exception
	{ 
		ResultSet rs=null;
		SQLSource sql = SQLSource.getInstance(dbDataSource.getSQLCredential());
		JSONArray jsonArray = new JSONArray();
		JSONObject resJsonObject;
		String dbType = dbDataSource.getSQLCredential().getDatabaseType(), csvString;
		DBModule dbModule;
		ArrayList<String> tblNames = new ArrayList<String>();
		Iterator<DBModule> dbModuleIterator = dbDataSource.getDbModules().iterator();
    		// All table names are gathered before any query runs, because fetchAndSetLookUpDetails
    		// receives the complete list for every module.
    		while (dbModuleIterator.hasNext()) 
    		{
    			dbModule = dbModuleIterator.next();    			
	    		tblNames.add(dbModule.getTableName());
		}
		// setConnection sits outside the try, so if it throws, closeConnection is not called.
		sql.setConnection();
		try {
		// A fresh iterator is needed because the first pass exhausted the previous one.
		dbModuleIterator = dbDataSource.getDbModules().iterator();
		while(dbModuleIterator.hasNext())
		{
			dbModule = dbModuleIterator.next();
			resJsonObject = new JSONObject();
			csvString = sql.writeQueryResultSetIntoString(dbModule.getSampleQuery(sql), dbType,taskMessage != null && Boolean.parseBoolean(taskMessage.getParam("SKIPVALIDATINGQUERY","false")),dbModule.getModuleType());
			// REPORTSTABLENAME is left out rather than set to null when no reports name exists.
			if(dbModule.getTableNameInReports()!=null)
			{
				resJsonObject.put("REPORTSTABLENAME", dbModule.getTableNameInReports());
			}
			resJsonObject.put("FILESTRING", csvString);
			sql.fetchAndSetLookUpDetails(dbModule, dbDataSource, tblNames, resJsonObject);
			jsonArray.put(resJsonObject);
		}
		} finally {
			// Releases the single shared connection even when one module's query throws, in which
			// case no partial array is returned.
			sql.closeConnection();
		}
		return new JSONObject().put("RESPONSEJSONARRAY", jsonArray);
	}
}
