/*
 * Fetches the list of tables for a database that is reached through an external binary, and
 * returns them grouped into batches under the database name. executeTask can first resolve a
 * caller-supplied executable under the agent home. It then creates a temporary JSON output file
 * and either passes the connection string straight to the ODBC fetcher or writes a JSON input file
 * that names the connection string, the task and the output path. The output file is then parsed
 * for STATUS and RESPONSE, and batchTableList groups the table entries. Both temporary files are
 * deleted in a finally block, whether the task succeeds or fails.
 */
package com.zoho.agent.datasource.sql.task.binaryFiles;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.datasource.sql.util.BinFilesTaskExecutor;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.task.TasksList;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentUtils;
import com.zoho.agent.utils.FileUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * This class is responsible for getting the list of tables
 */

public class GetTablesTaskForBinFiles extends ZATaskExecutor implements DBConstants
{ 
	private final String taskType;
	/**
	 * Relative path with commas as separators, or null to use the default binary for the task
	 * type; executeTask overwrites it with the resolved absolute path.
	 */
	private String fileName;
	
	public GetTablesTaskForBinFiles(DBDataSource dbDataSource, String taskType, String fileName)
	{
		super(dbDataSource);
		this.taskType=taskType;
		this.fileName=fileName;
	}

	@Override
	public JSONObject executeTask() throws Exception 
	{
		if(fileName!=null) {
			// Commas become path separators, so "tools,reader" resolves to
			// AGENT_HOME/tools/reader; on Windows only the existence check adds ".exe", and
			// fileName itself stays without it.
			fileName=AgentConstants.AGENT_HOME+File.separator+fileName.replace(",",File.separator);
			File f=((AgentUtils.isWindows()) ? new File(fileName+".exe"):new File(fileName));
		    // Names that normalize outside AGENT_HOME, such as ones using "..", are rejected
		    // before the existence check, and both failures report the same not-found code.
		    if(!isInsideAgentHome(f) || !FileUtil.checkFileExists(f))
		    {
		    	throw new ZRAgentException(ZRAgentErrorCodes.THIRDPARTY_FILE_NOTFOUND);
		    }
		}
		File jsonFile = null;
		File jsonInputFile = null;
		SQLCredential sqlCre = dbDataSource.getSQLCredential();
		
		try {
			dbDataSource.getConnectionId();
			String jsonFileName = FileUtil.getJSONFileName();
			jsonFile = new File(jsonFileName);
			FileUtil.checkAndCreateFile(jsonFile);
			// ODBC passes the connection string and output path as arguments directly, while every
			// other type goes through the JSON input file built below.
			if(taskType.equals(TasksList.ODBC.getValue())){
				new BinFilesTaskExecutor(AgentConstants.PYODBC_FETCH_TABLE_LIST, sqlCre.getConnStr(), jsonFileName, DBConstants.BinFilesTaskList.GET_TABLE_TASK, taskType).executeTask();
			}else{
				String jsonInputFilePath = FileUtil.getJSONFileName();
				jsonInputFile = new File(jsonInputFilePath);
				FileUtil.checkAndCreateFile(jsonInputFile);
				JSONObject jsonObject = new JSONObject()
						.put("CONNECTIONSTR", sqlCre.getConnStr())
						.put("TASKNAME",DBConstants.DotNetTaskList.FETCHTABLELIST.getValue())
						.put("JSONFILE", jsonFileName);
				try (FileWriter fileWriter = new FileWriter(jsonInputFile))
				{
					fileWriter.write(jsonObject.toString());
				}
				// With no custom binary, OLEDB uses FETCH_OLEDB_DATA and every other non-ODBC type
				// uses DOTNET_FETCH_ODBC_DATA.
				new BinFilesTaskExecutor(fileName==null?(taskType.equals(TasksList.OLEDB.getValue())?AgentConstants.FETCH_OLEDB_DATA : AgentConstants.DOTNET_FETCH_ODBC_DATA):fileName, jsonInputFilePath, DBConstants.BinFilesTaskList.GET_TABLE_TASK,taskType).executeTask();
			}
			JSONArray responseJsonArray=null;
			try (FileReader reader = new FileReader(jsonFile)) 
			{
				//Read JSON file
				JSONObject JSONresponse = new JSONObject(new JSONParser().parse(reader).toString());
				// A FAILURE status throws only when RESPONSE is present, with commas in the
				// message turned into periods; a FAILURE without RESPONSE leaves the array null
				// and ends as NO_TABLES_FOUND below.
				if(JSONresponse.getString("STATUS").equals("FAILURE")){
					if(JSONresponse.has("RESPONSE")){
						String failureString=JSONresponse.getString("RESPONSE");
						failureString=failureString.replaceAll(",",".");
						throw new Exception(failureString);
					}
				}
				responseJsonArray=JSONresponse.has("RESPONSE")?JSONresponse.getJSONArray("RESPONSE"):null;
			}
			if(responseJsonArray==null || responseJsonArray.length() == 0){
				throw new ZRAgentException(ZRAgentErrorCodes.NO_TABLES_FOUND, null, null);
			}
			return new JSONObject().put("RESPONSEJSONARRAY", batchTableList(responseJsonArray,sqlCre.getDbName()));
		}finally {
			// Runs on every exit path; jsonInputFile is still null on the ODBC path.
			FileUtil.deleteFileIfExists(jsonFile,jsonInputFile);
		}
	} 

	/**
	 * Compares normalized absolute paths by whole name elements, so "/agent/../x" falls outside
	 * "/agent" and "/agentX" does not count as inside it.
	 */
	private static boolean isInsideAgentHome(File file)
	{
		Path base = Paths.get(AgentConstants.AGENT_HOME).toAbsolutePath().normalize();
		Path target = file.toPath().toAbsolutePath().normalize();
		return target.startsWith(base);
	}

	/**
	 * This method is used to convert the tables list received in the response to batch wise
	 */
	private JSONArray batchTableList(JSONArray responseJsonArray,String dbName) throws JSONException
	{
		// Config values are parsed on each call; TABLELISTCOUNT is parsed even when restriction is
		// off, so a missing value throws NumberFormatException either way.
		boolean restrictTableList = Boolean.parseBoolean(AgentConstants.getAgentConfig().getProperty("RESTRICTTABLELIST"));														
		int tableListCount = Integer.parseInt(AgentConstants.getAgentConfig().getProperty("TABLELISTCOUNT"));		
		JSONArray batchTaskResponse = new JSONArray();
		JSONArray tablesArr = new JSONArray();
		int tableCount=0;
		for (int i = 0; i < responseJsonArray.length(); i++)
		{
			JSONObject result= responseJsonArray.getJSONObject(i);
			// Each entry keeps only TBL_NAME and, when present, SCH_NAME; any other fields are
			// dropped.
			JSONObject tables = result.has("SCH_NAME")? new JSONObject().put("TBL_NAME", result.getString("TBL_NAME")).put("SCH_NAME", result.getString("SCH_NAME")):new JSONObject().put("TBL_NAME", result.getString("TBL_NAME"));
			tablesArr.put(tables);
			// The cap is checked after the entry is added, so with TABLELISTCOUNT 3 exactly three
			// tables are kept; a count of 0 or less never matches the pre-incremented counter, so
			// nothing is cut.
			if(restrictTableList)	{
				if(++tableCount==tableListCount)
				{
					break;
				}
			}
			// With TABLE_LIMIT_PER_BATCH 2 and five tables, this emits [t1,t2] and [t3,t4], and
			// the trailing block adds [t5].
			if(tablesArr.length() == Integer.parseInt(AgentConstants.getAgentConfig().getProperty("TABLE_LIMIT_PER_BATCH"))) 
			{
				batchTaskResponse.put(new JSONObject().put(dbName, tablesArr));
				tablesArr = new JSONArray();
			}	
		}
		// Flushes the partial last batch, including one cut short by the break, and adds no empty
		// batch when the count divides evenly.
		if(tablesArr.length() > 0) 
		{ 
			batchTaskResponse.put(new JSONObject().put(dbName, tablesArr));
		}
		return batchTaskResponse;
	}
}
