/*
 * Tests a database connection by running an external helper executable and reading the status it
 * writes to a temporary JSON output file. executeTask first resolves and checks the optional
 * executable path, then starts a BinFilesTaskExecutor: ODBC passes the connection string directly,
 * while other task types first write a request JSON file naming the connection string, task name
 * and output path. The output file is then parsed, a FAILURE status carrying a RESPONSE message
 * becomes an exception, and both temporary files are deleted however the call ends.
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
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

public class TestConnectionTaskForBinFiles extends ZATaskExecutor implements DBConstants {
    private static final Logger LOGGER = Logger.getLogger(TestConnectionTaskForBinFiles.class.getName());
    private final String taskType;
    /**
     * Comma-separated path relative to the agent home; executeTask replaces it with the absolute
     * path, and null selects a built-in executable.
     */
    private String fileName;

    public TestConnectionTaskForBinFiles(final DBDataSource dbDataSource, final String taskType, final String fileName) {
        super(dbDataSource);
        this.taskType = taskType;
        this.fileName = fileName;
    }

    @Override
    public JSONObject executeTask() throws Exception {
        if (fileName != null) {
            // For example "bin,tool" becomes AGENT_HOME/bin/tool on Unix.
            fileName = AgentConstants.AGENT_HOME + File.separator + fileName.replace(",", File.separator);
            // The trailing separator stops a sibling folder like "agent2" from matching the prefix
            // "agent", and canonical paths resolve "..", so names that climb out of the agent home
            // are rejected.
            final String agentHomePath = new File(AgentConstants.AGENT_HOME).getCanonicalPath() + File.separator;
            if (!new File(fileName).getCanonicalPath().startsWith(agentHomePath)) {
                throw new ZRAgentException(ZRAgentErrorCodes.THIRDPARTY_FILE_NOTFOUND);
            }

            // On Windows the check adds ".exe", though the executor is still given the name
            // without it.
            if (!FileUtil.checkFileExists(AgentUtils.isWindows() ? new File(fileName + ".exe") : new File(fileName))) {
                throw new ZRAgentException(ZRAgentErrorCodes.THIRDPARTY_FILE_NOTFOUND);
            }
        }
        File jsonFile = null;
        File jsonInputFile = null;
        final SQLCredential sqlCre = dbDataSource.getSQLCredential();
        try {
            final String jsonFileName = FileUtil.getJSONFileName(getClass().getSimpleName());
            jsonFile = new File(jsonFileName);
            FileUtil.checkAndCreateFile(jsonFile);
            if (taskType.equals(TasksList.ODBC.getValue())) {
                new BinFilesTaskExecutor(AgentConstants.PYODBC_CONNECTION_STATUS, sqlCre.getConnStr(), jsonFileName, DBConstants.BinFilesTaskList.TEST_CONNECTION_TASK, taskType).executeTask();
            } else {
                final String jsonInputFilePath = FileUtil.getJSONFileName(getClass().getSimpleName());
                jsonInputFile = new File(jsonInputFilePath);
                FileUtil.checkAndCreateFile(jsonInputFile);
                final JSONObject jsonObject = new JSONObject().put("CONNECTIONSTR", sqlCre.getConnStr())
                        .put("TASKNAME", DBConstants.DotNetTaskList.TESTCONNECTION.getValue())
                        .put("JSONFILE", jsonFileName);
                try (final FileWriter fileWriter = new FileWriter(jsonInputFile)) {
                    fileWriter.write(jsonObject.toString());
                }
                // Without a custom executable, OLEDB uses its own fetcher and any other non-ODBC
                // type uses the .NET ODBC one.
                new BinFilesTaskExecutor((fileName == null) ? (taskType.equals(TasksList.OLEDB.getValue()) ? AgentConstants.FETCH_OLEDB_DATA
                        : AgentConstants.DOTNET_FETCH_ODBC_DATA) : fileName, jsonInputFilePath, DBConstants.BinFilesTaskList.TEST_CONNECTION_TASK, taskType)
                        .executeTask();
            }
            boolean isConnectionSuccessful;
            try (FileReader reader = new FileReader(jsonFile)) {
                // json-simple parses the file, and the text is re-parsed into org.json so
                // getString and has can be used.
                final JSONObject responseJsonObject = new JSONObject(new JSONParser().parse(reader).toString());
                LOGGER.log(Level.INFO, "Test connection result : {0}", responseJsonObject.toString());
                if (responseJsonObject.getString("STATUS").equals("FAILURE") && responseJsonObject.has("RESPONSE")) {
                    // Commas in the helper's message become periods in the exception text.
                    throw new Exception(responseJsonObject.getString("RESPONSE").replaceAll(",", "."));
                }
                isConnectionSuccessful = true;
            }
            return new JSONObject().put("RESPONSEJSONARRAY", new JSONArray().put(new JSONObject().put("ISCONNECTIONSUCCESSFUL", isConnectionSuccessful)));
        } finally {
            FileUtil.deleteFileIfExists(jsonFile, jsonInputFile);
        }
    }
}
