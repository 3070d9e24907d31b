/*
 * Runs each configured table's query through an external fetch executable and uploads the CSV it
 * produces. For every module, a JSON request is written to an input file, and the executable
 * chosen by the task type is run. Its JSON response file is checked for a failure status, and the
 * CSV is then passed to DataUploader. The files are recreated before each module and deleted after
 * it, so the loop reuses the same paths. A module that fails becomes a status entry in the result
 * and does not stop the remaining modules.
 */
package com.zoho.agent.datasource.sql.task.binaryFiles;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.SQLSource;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;
import com.zoho.agent.datasource.sql.util.BinFilesTaskExecutor;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.framework.DataUploader;
import com.zoho.agent.framework.task.TasksList;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.FileUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

public class ExecuteQueryAndUploadCSVTaskForBinFiles extends ZATaskExecutor implements DBConstants {

    /**
     * Compared against TasksList values to choose the executable and to decide whether TASKNAME is
     * sent.
     */
    private final String taskType;

    public ExecuteQueryAndUploadCSVTaskForBinFiles(DBDataSource dbDataSource, String taskType) {
        super(dbDataSource);
        this.taskType = taskType;
    }

    @Override
    public JSONObject executeTask() throws Exception {
        SQLCredential sqlCre = dbDataSource.getSQLCredential();
        JSONArray jsonArray = new JSONArray();
        Long connectorId = dbDataSource.getConnectionId();
        String jsonFileName = FileUtil.getJSONFileName(String.valueOf(connectorId));
        String csvFileName = FileUtil.getCSVFileName(String.valueOf(connectorId));
        String jsonInputFilePath = FileUtil.getJSONFileName(String.valueOf(connectorId));
        // Declared outside the try so the finally block can delete whatever was created, even when
        // a step fails partway through.
        File jsonFile = null, csvFile = null, jsonInputFile = null;
        for (DBModule dbModule : dbDataSource.getDbModules()) {
            try {
                jsonFile = new File(jsonFileName);
                csvFile = new File(csvFileName);
                jsonInputFile = new File(jsonInputFilePath);
                FileUtil.checkAndCreateFile(jsonFile, csvFile, jsonInputFile);
                JSONObject jsonObject = new JSONObject()
                        .put("CONNECTIONSTR", sqlCre.getConnStr())
                        .put("CSVFILE", csvFileName)
                        .put("JSONFILE", jsonFileName)
                        .put("QUERY", dbModule.getSampleQuery(SQLSource.getInstance(sqlCre)))
                        .put("ISSAMPLE", String.valueOf(false))
                        .put("TABLENAME", dbModule.getTableName())
                        .put("SCHEMANAME", (dbModule.getSchemaName() != null) ? dbModule.getSchemaName() : "None");
                // The pyodbc executable is the default; only OLEDB and DOTNETODBC switch to a .NET
                // executable and add TASKNAME, so any other task type gets the pyodbc path with no
                // TASKNAME.
                String exeFilePath = AgentConstants.PYODBC_FETCH_TABLE_DATA;
                if (taskType.equals(TasksList.OLEDB.getValue())) {
                    exeFilePath = AgentConstants.FETCH_OLEDB_DATA;
                    jsonObject.put("TASKNAME", DotNetTaskList.FETCHTABLEDATA.getValue());
                } else if (taskType.equals(TasksList.DOTNETODBC.getValue())) {
                    exeFilePath = AgentConstants.DOTNET_FETCH_ODBC_DATA;
                    jsonObject.put("TASKNAME", DotNetTaskList.FETCHTABLEDATA.getValue());
                }
                try (FileWriter fileWriter = new FileWriter(jsonInputFile)) {
                    fileWriter.write(jsonObject.toString());
                }
                // The reads of jsonFile and csvFile below depend on this run having finished
                // writing them.
                new BinFilesTaskExecutor(exeFilePath, jsonInputFilePath, BinFilesTaskList.UPLOAD_CSV_TASK, taskType).executeTask();

                //checking error
                try (FileReader jsonResponseFileReader = new FileReader(jsonFile)) {
                    JSONParser parser = new JSONParser();
                    JSONObject responseJsonObject = new JSONObject(parser.parse(jsonResponseFileReader).toString());
                    // A failure status without a RESPONSE key is not treated as an error, so the
                    // upload still runs.
                    if (responseJsonObject.getString("STATUS").equals("FAILURE") && responseJsonObject.has("RESPONSE")) {
                        throw new Exception(responseJsonObject.getString("RESPONSE").replaceAll(",", "."));
                    }
                } catch (Exception ex) {
                    // Any problem reading the response, including a missing or unparsable file or
                    // an absent STATUS key, is reported as a connection error that carries the
                    // underlying message.
                    throw new ZRAgentException(LocalDatabaseErrorCodes.CONNECTION_ESTABLISH_ERROR, new Object[]{Objects.requireNonNull(ex).getMessage()}, ex);
                }
                jsonArray.put(DataUploader.uploadCSVFile(dbDataSource.getZRCredential(), dbModule.getImportParams(),
                        dbModule.getTableNameInReports(), dbModule.getModuleId(), csvFileName, true));
            } catch (Exception e) {
                // Recorded with STATUS 2 and the module's import type and id; the loop then moves
                // on to the next module.
                JSONObject jsonObject = new JSONObject()
                        .put("IMPORTTYPE", dbModule.getImportType())
                        .put("OBJID", dbModule.getModuleId())
                        .put("STATUS", 2);
                // Agent exceptions report their message key, plus any replacement values as text;
                // other exceptions report their raw message.
                if (e instanceof ZRAgentException) {
                    jsonObject.put("REASON", ((ZRAgentException) e).getZrAgentErrorCode().errorMsgKey);
                    if (((ZRAgentException) e).getValsToReplace() != null) {
                        jsonObject.put("VALS", Arrays.toString(((ZRAgentException) e).getValsToReplace()));
                    }
                } else {
                    jsonObject.put("REASON", e.getMessage());
                }
                jsonArray.put(jsonObject);
            } finally {
                // Runs on success and failure alike, so the next module starts from freshly
                // created files.
                FileUtil.deleteFileIfExists(jsonFile, csvFile, jsonInputFile);
            }
        }
        // Holds one entry per module, in module order: either the upload response or a failure
        // record.
        return new JSONObject().put("RESULT", jsonArray).put("CONNECTIONID", connectorId);
    }
}
