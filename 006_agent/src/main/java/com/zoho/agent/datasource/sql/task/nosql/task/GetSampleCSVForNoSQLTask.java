/*
 * Produces sample CSV content for all modules of a NoSQL source through a single normalization of
 * the credential's source table. The call returns a map from table name to a temporary file. Each
 * module then reads its own file into the response, and every file in the map is deleted once the
 * task ends.
 */
package com.zoho.agent.datasource.sql.task.nosql.task;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.datasource.sql.task.nosql.NoSQLApi;
import com.zoho.agent.datasource.sql.task.nosql.mongodb.MongoConstants;
import com.zoho.agent.datasource.sql.task.nosql.mongodb.MongoErrorCodes;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.utils.FileUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSampleCSVForNoSQLTask extends ZATaskExecutor implements MongoErrorCodes,MongoConstants {

	public GetSampleCSVForNoSQLTask(DBDataSource task) {
		super(task);
	}
	@Override
	public JSONObject executeTask() throws Exception {
		HashMap<String, Object> dataFiles = null;
		try {
			JSONArray data      = new JSONArray();

			SQLCredential sqlCredential = dbDataSource.getSQLCredential();
			// A single call handles all modules, unlike the multi-table task, which makes one call
			// per module. The returned map is keyed by each module's table name.
			dataFiles  = Objects.requireNonNull(NoSQLApi.getInstanceForNoSQLOperations(sqlCredential)).normTableAndGetSampleData(sqlCredential.getSrcTableName(), sqlCredential, dbDataSource.getDbModules());
			List<DBModule> dbModuleList = dbDataSource.getDbModules();
			for (DBModule dbModule : dbModuleList) {
				// The credential's doc fetch size is narrowed to an int, and Math.toIntExact
				// throws if it is out of range.
				JSONObject resJsonObject = new JSONObject().put("FILESTRING", FileUtil.getFileAsString(String.valueOf(dataFiles.get(dbModule.getTableName())),Math.toIntExact(sqlCredential.getDocFetchSize()))); 
				resJsonObject = dbModule.getTableNameInReports() != null ? resJsonObject.put("REPORTSTABLENAME", dbModule.getTableNameInReports()) : resJsonObject;
				data.put(resJsonObject);
			}
			return new JSONObject().put("RESPONSEJSONARRAY", data);

		}
		finally {
			// dataFiles stays null when the normalization call throws, so the guard skips cleanup
			// in that case. Otherwise every value in the map is deleted, including files for
			// tables that no module asked for.
			if(dataFiles!=null) {
				dataFiles.forEach((key, value) -> FileUtil.deleteFileIfExists(String.valueOf(value)));
			}
		}
	}
}
