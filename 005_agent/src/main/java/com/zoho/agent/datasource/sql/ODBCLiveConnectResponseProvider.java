/*
 * Runs metadata lookups and live queries through a helper task started by BinFilesTaskExecutor,
 * exchanging JSON files with it. Each method writes an input file holding the credential's
 * connection string and the request, and starts the task on either the OLE DB or the ODBC path
 * chosen by the SQLSource. It then reads the task's output file, turns a FAILURE status into an
 * exception and returns the RESPONSE text. Both temporary files are deleted in a finally block
 * whatever the outcome.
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
    SQLSource sql = null;
    DBDataSource dataSource = null;

    public ODBCLiveConnectResponseProvider(SQLSource sql, DBDataSource dataSource) {
        this.sql = sql;
        this.dataSource = dataSource;
    }

    public String getMetaData(JSONObject jsonReq) throws Exception {
        // When the request names a helper file, it is resolved under the agent home with commas as
        // path separators, so "bin,tool" becomes AGENT_HOME/bin/tool, with ".exe" added on
        // Windows; a missing file stops the call before any temporary file is made.
        if ((jsonReq.optString("FILENAME", null)) != null) {
            String oledbFileName = jsonReq.getString("FILENAME");
            oledbFileName = AgentConstants.AGENT_HOME + File.separator + oledbFileName.replace(",", File.separator);
            File oledbFile = AgentUtils.isWindows() ? new File(oledbFileName + ".exe") : new File(oledbFileName);
            if (!FileUtil.checkFileExists(oledbFile)) {
                throw new ZRAgentException(ZRAgentErrorCodes.THIRDPARTY_FILE_NOTFOUND);
            }
        }
        String metaData;
        File localJSONFile = null;
        File inpJSONFile = null;
        try {
            // One file receives the task's output and the other carries its input; the output path
            // is passed to the task inside the input file.
            String jsonFile = FileUtil.getJSONFileName();
            localJSONFile = new File(jsonFile);
            FileUtil.checkAndCreateFile(localJSONFile);

            String inputFileName = FileUtil.getJSONFileName();
            inpJSONFile = new File(inputFileName);
            FileUtil.checkAndCreateFile(inpJSONFile);

            JSONObject inpJsonObj = new JSONObject().put("CONNECTIONSTR", sql.getSQLCredential().getConnStr()).put("PARAMS", jsonReq);
            // The two paths expect different keys: the OLE DB one takes a TASKNAME and the output
            // path as JSONFILE, the other takes the output path as META_OUTPUT_FILE.
            if (sql.isOledbConnection()) {
                inpJsonObj.put("TASKNAME", DBConstants.DotNetTaskList.FETCHTABLEMETA.getValue());
                inpJsonObj.put("JSONFILE", jsonFile);
            } else {
                inpJsonObj.put("META_OUTPUT_FILE", jsonFile);
            }

            // Closing the writer before the task starts ensures the whole input is on disk when
            // the task reads it.
            try (FileWriter file = new FileWriter(inpJSONFile)) {
                file.write(inpJsonObj.toString());
            }

            if (sql.isOledbConnection()) {
                new BinFilesTaskExecutor(AgentConstants.FETCH_OLEDB_DATA, inputFileName, DBConstants.BinFilesTaskList.GET_META_TASK,
                        TasksList.OLEDB.getValue()).executeTask();
            } else {
                new BinFilesTaskExecutor(AgentConstants.PYODBC_FETCH_TABLE_META, inputFileName, DBConstants.BinFilesTaskList.GET_META_TASK,
                        TasksList.ODBC.getValue()).executeTask();
            }
            // The output is read right after executeTask returns, parsed by json-simple and
            // re-parsed into an org.json object; a FAILURE with a RESPONSE throws with commas
            // turned into periods, so "bad host, retry" becomes "bad host. retry", while a FAILURE
            // without RESPONSE falls through with a null result.
            try (FileReader reader = new FileReader(localJSONFile)) {
                JSONParser jsonParser = new JSONParser();
                JSONObject responseJsonObject = new JSONObject(jsonParser.parse(reader).toString());
                if ((responseJsonObject.getString("STATUS").equals("FAILURE")) && responseJsonObject.has("RESPONSE")) {
                    throw new Exception(responseJsonObject.getString("RESPONSE").replaceAll(",", "."));
                }
                metaData = responseJsonObject.has("RESPONSE") ? responseJsonObject.getString("RESPONSE") : null;
            }
            // Empty or absent metadata is an error only for TABLE and COLUMN fetches; for any
            // other FETCHTYPE the null or empty value is returned.
            if (metaData == null || metaData.isEmpty()) {
                if (jsonReq.getString("FETCHTYPE").equals("TABLE")) {
                    throw new ZRAgentException(ZRAgentErrorCodes.NO_TABLES_FOUND, null, null);
                }
                if (jsonReq.getString("FETCHTYPE").equals("COLUMN")) {
                    throw new ZRAgentException(ZRAgentErrorCodes.NO_COLUMNS_FOUND, null, null);
                }
            }
        } finally {
            FileUtil.deleteFileIfExists(localJSONFile);
            FileUtil.deleteFileIfExists(inpJSONFile);
        }
        return metaData;
    }

    public String getQueryResult(String query) throws Exception {
        String queryResult;

        File localJSONFile = null;
        File inpJSONFile = null;
        try {
            String jsonFile = FileUtil.getJSONFileName();
            localJSONFile =  new File(jsonFile);
            FileUtil.checkAndCreateFile(localJSONFile);

            String inputFileName = FileUtil.getJSONFileName();
            inpJSONFile = new File(inputFileName);
            FileUtil.checkAndCreateFile(inpJSONFile);

            // Same exchange as getMetaData, but the request carries the raw SQL under QUERY, the
            // OLE DB task is flagged IS_LIVE, and the other task's output path goes under
            // LC_RES_FILE.
            JSONObject inpJsonObj = new JSONObject().put("CONNECTIONSTR", sql.getSQLCredential().getConnStr()).put("QUERY", query);
            if (sql.isOledbConnection()) {
                inpJsonObj.put("TASKNAME", DBConstants.DotNetTaskList.FETCHTABLEDATA.getValue());
                inpJsonObj.put("JSONFILE", jsonFile);
                inpJsonObj.put("IS_LIVE", "true");
            } else {
                inpJsonObj.put("LC_RES_FILE", jsonFile);
            }
            try (FileWriter file = new FileWriter(inpJSONFile)) {
                file.write(inpJsonObj.toString());
            }
            if (sql.isOledbConnection()) {
                new BinFilesTaskExecutor(AgentConstants.FETCH_OLEDB_DATA, inputFileName, DBConstants.BinFilesTaskList.GET_DATA_TASK,
                        TasksList.OLEDB.getValue()).executeTask();
            } else {
                new BinFilesTaskExecutor(AgentConstants.PYODBC_FETCH_TABLE_DATA, inputFileName, DBConstants.BinFilesTaskList.GET_DATA_TASK,
                        TasksList.ODBC.getValue()).executeTask();
            }

            try (FileReader reader = new FileReader(localJSONFile)) {
                JSONParser jsonParser = new JSONParser();
                JSONObject responseJsonObject = new JSONObject(jsonParser.parse(reader).toString());
                if ((responseJsonObject.getString("STATUS").equals("FAILURE")) && responseJsonObject.has("RESPONSE")) {
                    throw new Exception(responseJsonObject.getString("RESPONSE").replaceAll(",", "."));
                }
                queryResult = responseJsonObject.has("RESPONSE") ? responseJsonObject.getString("RESPONSE") : null;
            } catch (Exception e) {
                throw new ZRAgentException(LocalDatabaseErrorCodes.CONNECTION_ESTABLISH_ERROR, new Object[]{Objects.requireNonNull(e).getMessage()}, e);
            }
        } finally {
            FileUtil.deleteFileIfExists(localJSONFile,inpJSONFile);
        }
        return queryResult;
    }
}
