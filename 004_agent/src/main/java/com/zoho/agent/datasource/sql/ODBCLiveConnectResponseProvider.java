/*
 * Fetches table or column metadata, and runs live queries, by handing the work to an external
 * helper program through two temporary JSON files. Each public method writes a request file
 * holding the connection string and the task details. It then runs BinFilesTaskExecutor with the
 * OLEDB or the ODBC task, as chosen by sql.isOledbConnection(). Finally it reads the helper's
 * output file and returns its RESPONSE text. Both temporary files are created before the helper
 * runs and deleted in a finally block, whether the call succeeds or fails.
 */
package com.zoho.agent.datasource.sql;

import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;
import com.zoho.agent.datasource.sql.util.BinFilesTaskExecutor;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.task.TasksList;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentUtils;
import com.zoho.agent.utils.FileUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Objects;

import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

public class ODBCLiveConnectResponseProvider {

    /**
     * Supplies the connection string and the OLEDB-or-ODBC choice that both methods depend on.
     */
    SQLSource sql = null;
    DBDataSource dataSource = null;
    public ODBCLiveConnectResponseProvider(SQLSource sql, DBDataSource dataSource) {
        this.sql = sql;
        this.dataSource = dataSource;
    }

    /**
     * params is copied whole into the request under PARAMS, and must also hold FETCHTYPE whenever
     * the helper returns no RESPONSE, because getString throws without that key.
     */
    public String getMetaData(JSONObject params) throws Exception {
        String responseStr;

        // When FILENAME is given, commas in it act as path separators under the agent home, so
        // "bin,tool" becomes AGENT_HOME, bin and tool joined by File.separator, with ".exe" added
        // on Windows; a missing file stops the call before any temporary file is made.
        if(params.optString("FILENAME", null) != null){
            String oledbFileName = params.getString("FILENAME");
            oledbFileName = AgentConstants.AGENT_HOME + File.separator + oledbFileName.replace(",",File.separator);
            if (!FileUtil.checkFileExists(AgentUtils.isWindows() ? new File(oledbFileName+".exe") : new File(oledbFileName))) {
                throw new ZRAgentException(ZRAgentErrorCodes.THIRDPARTY_FILE_NOTFOUND);
            }
        }

        File jsonFile = null;
        File jsonInpFile = null;
        try {
            // jsonFile is where the helper is told to write its output, while jsonInpFile carries
            // the request it reads.
            String jsonFileName = FileUtil.getJSONFileName();
            jsonFile = new File(jsonFileName);
            FileUtil.checkAndCreateFile(jsonFile);
            String jsonInpFileName = FileUtil.getJSONFileName();
            jsonInpFile = new File(jsonInpFileName);
            FileUtil.checkAndCreateFile(jsonInpFile);

            JSONObject jsonObject = new JSONObject().put("CONNECTIONSTR", sql.getSQLCredential().getConnStr())
                    .put("PARAMS", params);
            // The OLEDB helper gets a TASKNAME and finds the output path under JSONFILE, whereas
            // the ODBC helper reads it from META_OUTPUT_FILE; these key names must match what each
            // helper reads.
            if (sql.isOledbConnection()) {
                jsonObject.put("TASKNAME", DBConstants.DotNetTaskList.FETCHTABLEMETA.getValue());
                jsonObject.put("JSONFILE", jsonFileName);
            } else {
                jsonObject.put("META_OUTPUT_FILE", jsonFileName);
            }

            // The request must be fully written and closed before the helper starts, since the
            // helper opens it by name.
            try (FileWriter fileWriter = new FileWriter(jsonInpFile)) {
                fileWriter.write(jsonObject.toString());
            }

            if (sql.isOledbConnection()) {
                BinFilesTaskExecutor binFilesTaskExecutorObj = new BinFilesTaskExecutor(AgentConstants.FETCH_OLEDB_DATA, jsonInpFileName, DBConstants.BinFilesTaskList.GET_META_TASK, TasksList.OLEDB.getValue());
                binFilesTaskExecutorObj.executeTask();
            } else {
                BinFilesTaskExecutor binFilesTaskExecutorObj = new BinFilesTaskExecutor(AgentConstants.PYODBC_FETCH_TABLE_META, jsonInpFileName, DBConstants.BinFilesTaskList.GET_META_TASK, TasksList.ODBC.getValue());
                binFilesTaskExecutorObj.executeTask();
            }

            // A FAILURE status that carries a RESPONSE becomes an exception whose message has
            // commas turned into periods; a FAILURE without RESPONSE falls through and leaves
            // responseStr null.
            try (FileReader reader = new FileReader(jsonFile)) {
                JSONObject responseJsonObject = new JSONObject(new JSONParser().parse(reader).toString());
                if (responseJsonObject.getString("STATUS").equals("FAILURE") && responseJsonObject.has("RESPONSE")) {
                    throw new Exception(responseJsonObject.getString("RESPONSE").replaceAll(",", "."));
                }
                responseStr = responseJsonObject.has("RESPONSE") ? responseJsonObject.getString("RESPONSE") : null;
            }
            // A missing or empty response becomes a no-tables or no-columns error depending on
            // FETCHTYPE; for any other FETCHTYPE the null or empty string is returned as is.
            if (responseStr == null || responseStr.isEmpty()) {
                if (params.getString("FETCHTYPE").equals("TABLE")) {
                    throw new ZRAgentException(ZRAgentErrorCodes.NO_TABLES_FOUND, null, null);
                } else if (params.getString("FETCHTYPE").equals("COLUMN")) {
                    throw new ZRAgentException(ZRAgentErrorCodes.NO_COLUMNS_FOUND, null, null);
                }
            }
        } finally {
            // Runs even when the helper or the parse fails; either file may still be null if an
            // earlier step threw.
            FileUtil.forceDeleteFileIfExists(jsonFile, jsonInpFile);
        }
        return responseStr;
    }

    /**
     * Runs one query through the helper and returns its RESPONSE text, or null when the output has
     * none.
     */
    public String getQueryResult(String query) throws Exception {
        String responseStr;
        File jsonFile = null;
        File jsonInpFile = null;
        try {
            String jsonFileName = FileUtil.getJSONFileName();
            jsonFile = new File(jsonFileName);
            FileUtil.checkAndCreateFile(jsonFile);
            String jsonInpFileName = FileUtil.getJSONFileName();
            jsonInpFile = new File(jsonInpFileName);
            FileUtil.checkAndCreateFile(jsonInpFile);
            JSONObject jsonObject = new JSONObject().put("CONNECTIONSTR", sql.getSQLCredential().getConnStr()).put("QUERY", query);
            // The OLEDB request carries IS_LIVE as the string "true", while the ODBC helper takes
            // its result path from LC_RES_FILE instead.
            if (sql.isOledbConnection()) {
                jsonObject.put("TASKNAME", DBConstants.DotNetTaskList.FETCHTABLEDATA.getValue());
                jsonObject.put("JSONFILE", jsonFileName);
                jsonObject.put("IS_LIVE", "true");
            } else {
                jsonObject.put("LC_RES_FILE", jsonFileName);
            }
            try (FileWriter fileWriter = new FileWriter(jsonInpFile)) {
                fileWriter.write(jsonObject.toString());
            }

            if (sql.isOledbConnection()) {
                BinFilesTaskExecutor binFilesTaskExecutorObj = new BinFilesTaskExecutor(AgentConstants.FETCH_OLEDB_DATA, jsonInpFileName, DBConstants.BinFilesTaskList.GET_DATA_TASK, TasksList.OLEDB.getValue());
                binFilesTaskExecutorObj.executeTask();
            } else {
                BinFilesTaskExecutor binFilesTaskExecutorObj = new BinFilesTaskExecutor(AgentConstants.PYODBC_FETCH_TABLE_DATA, jsonInpFileName, DBConstants.BinFilesTaskList.GET_DATA_TASK, TasksList.ODBC.getValue());
                binFilesTaskExecutorObj.executeTask();
            }

            // Unlike getMetaData, any read or parse failure, or a FAILURE status, is rethrown as
            // CONNECTION_ESTABLISH_ERROR with the original message as its argument, and an empty
            // result is not treated as an error.
            try (FileReader reader = new FileReader(jsonFile)) {
                JSONObject responseJsonObject = new JSONObject(new JSONParser().parse(reader).toString());
                if (responseJsonObject.getString("STATUS").equals("FAILURE") && responseJsonObject.has("RESPONSE")) {
                    throw new Exception(responseJsonObject.getString("RESPONSE").replaceAll(",", "."));
                }
                responseStr = responseJsonObject.has("RESPONSE") ? responseJsonObject.getString("RESPONSE") : null;
            } catch (Exception ex) {
               throw new ZRAgentException(LocalDatabaseErrorCodes.CONNECTION_ESTABLISH_ERROR, new Object[]{Objects.requireNonNull(ex).getMessage()}, ex);
            }
        }finally {
            FileUtil.forceDeleteFileIfExists(jsonFile, jsonInpFile);
        }
        return responseStr;
    }
}
