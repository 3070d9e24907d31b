/*
 * Lists the tables of a database by running an external binary, and returns them grouped into
 * batches keyed by database name. An optional fileName names a custom binary under the agent home;
 * it is resolved, confined to AGENT_HOME and checked to exist before use. ODBC tasks hand the
 * connection string and output path straight to the pyodbc lister, while other types write a JSON
 * request file for the OLEDB binary, the .NET ODBC binary or the custom binary. The output is
 * checked for FAILURE and for an empty list before batching.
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
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentUtils;
import com.zoho.agent.utils.FileUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

public class GetTablesTaskForBinFiles extends ZATaskExecutor implements DBConstants {

    private final String taskType;
    /**
     * Reassigned in executeTask to the resolved path under AGENT_HOME.
     */
    private String fileName;
    
    public GetTablesTaskForBinFiles(String taskId, DBDataSource dbDataSource, String taskType, String fileName) {
        super(taskId, dbDataSource);
        this.taskType = taskType;
        this.fileName = fileName;
    }

    @Override
    public JSONObject executeTask() throws Exception {
    
        if(fileName != null) {
            // Commas act as path separators, so "bin,tool" becomes AGENT_HOME/bin/tool.
            fileName = AgentConstants.AGENT_HOME + File.separator + fileName.replace(",", File.separator);
            // After normalization, a name such as "..,x" resolves outside AGENT_HOME and is
            // rejected with THIRDPARTY_FILE_NOTFOUND, the same code used for a missing file.
            if(!new File(fileName).toPath().toAbsolutePath().normalize().startsWith(new File(AgentConstants.AGENT_HOME).toPath().toAbsolutePath().normalize()))
            	throw new ZRAgentException(ZRAgentErrorCodes.THIRDPARTY_FILE_NOTFOUND);
    		// On Windows the existence check appends .exe, while the path handed to the executor
    		// stays without it.
    		if(!FileUtil.checkFileExists(AgentUtils.isWindows() ? new File(fileName+".exe") : new File(fileName)))
            	throw new ZRAgentException(ZRAgentErrorCodes.THIRDPARTY_FILE_NOTFOUND);
        }
        File jsonFile = null;
        File jsonInputFile = null;
        SQLCredential sqlCre = dbDataSource.getSQLCredential();
        try {
            dbDataSource.getConnectionId();
            String jsonFileName = FileUtil.getJSONFileName();
            jsonFile = new File(jsonFileName);
            FileUtil.checkAndCreateFile(jsonFile);

            // The ODBC lister takes the connection string and output path as arguments, so no
            // request file is created and jsonInputFile stays null.
            if (taskType.equals(TasksList.ODBC.getValue())) {
                BinFilesTaskExecutor binFilesTaskExecutor = new BinFilesTaskExecutor(AgentConstants.PYODBC_FETCH_TABLE_LIST, sqlCre.getConnStr(), jsonFileName, BinFilesTaskList.GET_TABLE_TASK, taskType);
                binFilesTaskExecutor.executeTask();
            } else {
                String jsonInputFilePath = FileUtil.getJSONFileName();
                jsonInputFile = new File(jsonInputFilePath);
                FileUtil.checkAndCreateFile(jsonInputFile);
                JSONObject jsonObject = new JSONObject().put("CONNECTIONSTR", sqlCre.getConnStr()).put("TASKNAME", DotNetTaskList.FETCHTABLELIST.getValue()).put("JSONFILE", jsonFileName);
                try (FileWriter fileWriter = new FileWriter(jsonInputFile)) {
                    fileWriter.write(jsonObject.toString());
                }
                // Uses fileName when it was given, for any non-ODBC type; otherwise it uses the
                // OLEDB binary for OLEDB and the .NET ODBC binary for every other type.
                BinFilesTaskExecutor binFilesTaskExecutor = new BinFilesTaskExecutor(fileName == null?(taskType.equals(TasksList.OLEDB.getValue()))?AgentConstants.FETCH_OLEDB_DATA:AgentConstants.DOTNET_FETCH_ODBC_DATA:fileName, jsonInputFilePath, BinFilesTaskList.GET_TABLE_TASK, taskType);
                binFilesTaskExecutor.executeTask();
            }
            JSONArray responseJsonArray;
            try (FileReader reader = new FileReader(jsonFile)) {
                JSONObject responseJsonObject = new JSONObject(new JSONParser().parse(reader).toString());
                // On success RESPONSE must be an array of table entries, since getJSONArray is
                // applied to it.
                if(responseJsonObject.getString("STATUS").equals("FAILURE") && responseJsonObject.has("RESPONSE"))
                    throw new Exception(responseJsonObject.getString("RESPONSE").replaceAll(",", "."));
                responseJsonArray = responseJsonObject.has("RESPONSE") ? responseJsonObject.getJSONArray("RESPONSE"): null;
            }
            // A missing or empty RESPONSE is reported as NO_TABLES_FOUND instead of returning an
            // empty batch list.
            if(responseJsonArray == null || responseJsonArray.length()==0) {
                throw new ZRAgentException(ZRAgentErrorCodes.NO_TABLES_FOUND,null,null);
            }
            return new JSONObject().put("RESPONSEJSONARRAY", batchTableList(responseJsonArray, sqlCre.getDbName()));
        } finally {
            FileUtil.forceDeleteFileIfExists(jsonFile, jsonInputFile);
        }
    }
    // Groups the tables into batches per TABLE_LIMIT_PER_BATCH, stopping at TABLELISTCOUNT tables when RESTRICTTABLELIST is set
    private JSONArray batchTableList(JSONArray responseJsonArray, String dbName) throws JSONException {
    	// TABLELISTCOUNT is parsed even when RESTRICTTABLELIST is false, so it must always hold a
    	// number.
    	boolean restrictTableList = Boolean.parseBoolean(AgentConfigCache.getConfigProperty("RESTRICTTABLELIST"));
    	int tableListCount = Integer.parseInt(AgentConfigCache.getConfigProperty("TABLELISTCOUNT"));
        JSONArray batchTaskResponse = new JSONArray();
        JSONArray tablesArr = new JSONArray();
        int tableCount = 0;
        for (int i = 0; i < responseJsonArray.length(); i++) {
            JSONObject result = responseJsonArray.getJSONObject(i);
            // SCH_NAME is copied only when the source entry has it; TBL_NAME is required.
            JSONObject tables = result.has("SCH_NAME") ? new JSONObject().put("TBL_NAME", result.getString("TBL_NAME")).put("SCH_NAME", result.getString("SCH_NAME")) :
            		new JSONObject().put("TBL_NAME", result.getString("TBL_NAME"));
                tablesArr.put(tables);
                // tableCount grows only when restriction is on, because of the short-circuit. With
                // a batch limit of 2, a count of 3 and five tables, this closes [t1,t2] at t2,
                // then [t3] at t3 and stops; TABLE_LIMIT_PER_BATCH is re-read on every table.
                if( (restrictTableList && ++tableCount == tableListCount) || tablesArr.length() == Integer.parseInt(AgentConfigCache.getConfigProperty("TABLE_LIMIT_PER_BATCH"))){
                    batchTaskResponse.put(new JSONObject().put(dbName, tablesArr));
                    tablesArr = new JSONArray();
                    if(tableCount == tableListCount && restrictTableList)
                    	break;
                }
            }
        // Adds the last partial batch; after a break the array has just been reset, so nothing is
        // added twice.
        if(tablesArr.length()>0)
            batchTaskResponse.put(new JSONObject().put(dbName, tablesArr));
    return batchTaskResponse;
    }
}
