/*
 * Imports each configured module's query results one after another over a single SQLSource,
 * uploading them with the data source's ZR credential. For every module whose upload has not
 * already started for this task, it builds the select query and runs executeQueryAndUploadData,
 * collecting each returned result. Modules that have already started are logged and skipped. A
 * configurable pause separates consecutive imports, and the collected results are returned with
 * the connection id.
 */
package com.zoho.agent.datasource.sql.task.jdbc;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.SQLSource;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.system.duckdb.DuckDBAPI;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExecuteQueryAndUploadCSVTaskForJDBC extends ZATaskExecutor implements DBConstants {

    private static final Logger LOGGER = Logger.getLogger(ExecuteQueryAndUploadCSVTaskForJDBC.class.getName());
    /**
     * Null when the three-argument constructor is used; query validation is then never skipped.
     */
    private AgentTaskMessage taskMessage;

    public ExecuteQueryAndUploadCSVTaskForJDBC(String taskId, DBDataSource dbDataSource, String serverHost) {
        super(taskId, dbDataSource, serverHost);
    }
    
    public ExecuteQueryAndUploadCSVTaskForJDBC(String taskId, DBDataSource dbDataSource, AgentTaskMessage taskMessage,String serverHost) {
        super(taskId, dbDataSource, serverHost);
        this.taskMessage = taskMessage;
        this.serverHost = serverHost;
    }
            
    @Override
    public JSONObject executeTask() throws Exception {
        return processDBModulesAndPushDataToZR(SQLSource.getInstance(dbDataSource.getSQLCredential()));
    }

    private JSONObject processDBModulesAndPushDataToZR(SQLSource sql) throws Exception {
        final List<DBModule> dbModules = dbDataSource.getDbModules();
        final int totalModules = dbModules.size();
        // The pause length is in milliseconds, with 100 as the fallback. A non-numeric value makes
        // parseLong throw before any module runs.
        final long sleepMillis = Long.parseLong(AgentConfigCache.getConfigProperty("SLEEP_BETWEEN_TABLES_IMPORT","100"));
        JSONArray outputArray = new JSONArray();
        int processedCount = 0;
        for (DBModule module : dbModules) {
            // The count is incremented before the upload check, so skipped modules still advance
            // the position used by the pause test below.
            processedCount++;
            if(!DuckDBAPI.isUploadStarted(taskId, module.getModuleId())){
                String query = module.getSelectQuery(sql);
                boolean skipValidation = taskMessage != null && Boolean.parseBoolean(taskMessage.getParam("SKIPVALIDATINGQUERY", "false"));
                outputArray.put(sql.executeQueryAndUploadData(query, module.getImportParams(), dbDataSource.getZRCredential(), dbDataSource.getSQLCredential().getDatabaseType(), module.getTableNameInReports(), module.getModuleId(), module.getImportType(),skipValidation, module.getModuleType(),taskId, serverHost));
                // The pause follows each processed module except the last in the list. With three
                // modules it runs after the first and second only, and a skipped module never
                // triggers a pause.
                if(totalModules>1 && (processedCount < totalModules)){
                    Thread.sleep(sleepMillis);
                }
            }else {
                LOGGER.log(Level.INFO, "The import for table :: {0} is already started, skipping it.",String.valueOf(module.getModuleId()));
            }
        }
        return new JSONObject().put("RESULT", outputArray).put("CONNECTIONID", dbDataSource.getConnectionId());
    }
}
