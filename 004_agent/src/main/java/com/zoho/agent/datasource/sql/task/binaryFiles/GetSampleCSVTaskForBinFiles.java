/*
 * Fetches sample rows from each configured table through an external binary and returns the CSV
 * text for each table. As in the upload task, each module writes a JSON request file, runs the
 * binary chosen by taskType, and reads a status object from the JSON output file. When more than
 * one table is requested, foreign-key metadata returned by the binary is filtered down to the
 * relationships whose primary-key table is among the requested tables. Any failure propagates out
 * and aborts the remaining tables, after that table's temp files are deleted.
 */
package com.zoho.agent.datasource.sql.task.binaryFiles;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.SQLSource;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.datasource.sql.util.BinFilesTaskExecutor;
import com.zoho.agent.framework.task.TasksList;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.FileUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

public class GetSampleCSVTaskForBinFiles extends ZATaskExecutor implements DBConstants {

private static final Logger LOGGER = Logger.getLogger(GetSampleCSVTaskForBinFiles.class.getName());
	
	private final String taskType;

public GetSampleCSVTaskForBinFiles(String taskId, DBDataSource dbDataSource, String taskType) {
		
		super(taskId, dbDataSource);
		this.taskType = taskType;
	}

@Override
	public JSONObject executeTask() throws Exception {
		
		SQLCredential sqlCre = dbDataSource.getSQLCredential();
		JSONArray jsonArray = new JSONArray();
		String jsonFileName = FileUtil.getJSONFileName();
		String csvFileName = FileUtil.getCSVFileName();
		String jsonInputFilePath = FileUtil.getJSONFileName();
		// SAMPLEROWSIZE is sent to the binary as SAMPLEROWCOUNT and passed to the CSV read; a
		// missing or non-numeric value throws before any table is processed.
		int maxsize = Integer.parseInt(AgentConfigCache.getConfigProperty("SAMPLEROWSIZE"));
		ArrayList<String> tblNames = new ArrayList<String>();
		
		// All names are collected first, so the METADATA filter can match tables that come later
		// in the module list.
		for (DBModule dbModule : dbDataSource.getDbModules()) {
			tblNames.add(dbModule.getTableName());
		}
		for (DBModule dbModule : dbDataSource.getDbModules()) {
			String schemaName = (dbModule.getSchemaName() != null) ? dbModule.getSchemaName() : "None";
			File jsonFile = null;
			File csvFile = null;
			File jsonInputFile = null;
			try {
				jsonFile = new File(jsonFileName); 
				csvFile = new File(csvFileName);
				jsonInputFile = new File(jsonInputFilePath);
				FileUtil.checkAndCreateFile(jsonFile, csvFile, jsonInputFile);
				// ISSAMPLE true, together with SAMPLEROWCOUNT, asks the binary for a limited fetch
				// instead of the full table.
				JSONObject jsonObject = new JSONObject()
						.put("CONNECTIONSTR", sqlCre.getConnStr())								
						.put("CSVFILE", csvFileName)
						.put("JSONFILE", jsonFileName)
						.put("QUERY", dbModule.getSampleQuery(SQLSource.getInstance(dbDataSource.getSQLCredential())))
						.put("ISSAMPLE", String.valueOf(true))
						.put("TABLENAME", dbModule.getTableName())
						.put("SCHEMANAME", schemaName)
						.put("SAMPLEROWCOUNT", maxsize);
				String exeFilePath = AgentConstants.PYODBC_FETCH_TABLE_DATA;
				if (taskType.equals(TasksList.OLEDB.getValue())) {
					exeFilePath = AgentConstants.FETCH_OLEDB_DATA;
					jsonObject.put("TASKNAME", DotNetTaskList.FETCHTABLEDATA.getValue());
				}
				else if (taskType.equals(TasksList.DOTNETODBC.getValue()))
				{
					exeFilePath = AgentConstants.DOTNET_FETCH_ODBC_DATA;
					jsonObject.put("TASKNAME", DotNetTaskList.FETCHTABLEDATA.getValue());
				}
				else if(sqlCre.isOdbcDateFormatRequired()) {
                	jsonObject.put("DATEFORMAT", sqlCre.getOdbcDateFormat());
				}
				// The request is written and closed before the binary runs, because the binary
				// reads this file.
				try(FileWriter fileWriter = new FileWriter(jsonInputFile)) {
				fileWriter.write(jsonObject.toString());
				}
				BinFilesTaskExecutor binFilesTaskExecutor = new BinFilesTaskExecutor(exeFilePath, jsonInputFilePath, BinFilesTaskList.SAMPLE_CSV_TASK,taskType);
				binFilesTaskExecutor.executeTask();
				JSONObject responseJsonObject;
				try(FileReader reader = new FileReader(jsonFile)){
				responseJsonObject = new JSONObject(new JSONParser().parse(reader).toString());
				if(responseJsonObject.getString("STATUS").equals("FAILURE") && responseJsonObject.has("RESPONSE"))
		    		throw new Exception(responseJsonObject.getString("RESPONSE").replaceAll(",", "."));
				}
				// The CSV text is read back with the sample size passed along and returned as
				// FILESTRING.
				String csvString = FileUtil.getFileAsString(csvFileName, maxsize, false);
				JSONObject result = new JSONObject().put("FILESTRING", csvString);
				if(dbModule.getTableNameInReports() != null)
					result.put("REPORTSTABLENAME", dbModule.getTableNameInReports());

				// With a single table there is no other requested table to relate to, so no
				// METADATA key is added.
				if(dbDataSource.getDbModules().size()>1){
					// If RESPONSE or its METADATA is absent, metaDataRes stays null, the loop does
					// not run, and an empty METADATA array is added.
					JSONObject resJsonObj = responseJsonObject.has("RESPONSE") ? responseJsonObject.getJSONObject("RESPONSE"): null;
					JSONArray metaDataRes =  resJsonObj != null ? resJsonObj.has("METADATA") ? resJsonObj.getJSONArray("METADATA") : null :null;
					JSONArray metaDataArr = new JSONArray();
					try {
					for(int i =0; metaDataRes != null && i < metaDataRes.length(); i++){
						JSONObject metaDataParam = metaDataRes.getJSONObject(i);
						// With tables A and B requested, an entry with PKTABLE_NAME A and an
						// FKTABLE_NAME is kept, while an entry with PKTABLE_NAME C is dropped.
						String pk_Tbl =metaDataParam.getString("PKTABLE_NAME");
						if(tblNames.contains(pk_Tbl) && metaDataParam.has("FKTABLE_NAME"))
							metaDataArr.put(metaDataParam);
					}
					result.put("METADATA", metaDataArr);
					} catch (Exception e)
					{
						// A malformed metadata entry is only logged; METADATA is then left out,
						// but the sample CSV is still returned for this table.
						LOGGER.log(Level.SEVERE, "Error occurred while fetching the lookup details for the table - {0}",dbModule.getTableName());
					}
				}
				jsonArray.put(result);
} finally {
	// Runs whether the table succeeded or threw, so the temp files are deleted before a failure
	// leaves the method.
	FileUtil.forceDeleteFileIfExists(csvFile, jsonFile, jsonInputFile);
}
}
return new JSONObject().put("RESPONSEJSONARRAY", jsonArray);
}
}
