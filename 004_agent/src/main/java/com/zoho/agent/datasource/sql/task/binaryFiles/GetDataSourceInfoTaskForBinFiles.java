/*
 * Answers the data-source info request without contacting the database, returning a fixed
 * single-entry RESPONSEJSONARRAY with a blank DATABASEVERSION.
 */
package com.zoho.agent.datasource.sql.task.binaryFiles;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.framework.task.ZATaskExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDataSourceInfoTaskForBinFiles extends ZATaskExecutor implements DBConstants {

	public GetDataSourceInfoTaskForBinFiles(String taskId, DBDataSource dbDataSource) {
		super(taskId, dbDataSource);
	}

	@Override
	public JSONObject executeTask() throws Exception {
		JSONArray dataSourceInfoArray = new JSONArray().put(new JSONObject().put("DATASOURCEINFO", new JSONObject().put("DATABASEVERSION", "")));
		return new JSONObject().put("RESPONSEJSONARRAY", dataSourceInfoArray);
	}
}
