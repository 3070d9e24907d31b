/*
 * Downloads data for each web module of the task's web data source through the module's pagination
 * connection, uploads each downloaded file with DataUploader.uploadCSVFile, and collects one
 * result object per module into a RESULT array. performTask drives the loop. The static
 * addParamsForWeb adds the connection's JSON node list to a module's import parameters just before
 * its upload. The OAuth token helper and the error-response helper come from UploadWebFileTask. A
 * module is skipped when DuckDBAPI.isUploadStarted reports its object id for this task id, and any
 * failure ends the loop and is reported as a SuccessTaskResponse that carries an error entry.
 */
package com.zoho.agent.datasource.web.task;

import com.zoho.agent.datasource.web.WebDataSource;
import com.zoho.agent.datasource.web.WebModule;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCode;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.DataUploader;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.SuccessTaskResponse;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.system.duckdb.DuckDBAPI;
import com.zoho.web.connection.ZWebURLConnection;
import com.zoho.web.error.ZWebConnectorErrorCode;
import com.zoho.web.error.ZWebConnectorException;

import java.io.File;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadWebFilePaginationTask extends AbstractWebTask {
    private static final Logger LOGGER = Logger.getLogger(UploadWebFilePaginationTask.class.getName());

    public UploadWebFilePaginationTask(AgentTaskMessage taskMessage) {
        super(taskMessage);
    }

    public UploadWebFilePaginationTask(long agentId, WebDataSource webDataSource) {
        super(agentId, webDataSource);
    }

    public UploadWebFilePaginationTask(long agentId, long zsoId, WebDataSource webDataSource) {
        super(agentId, zsoId, webDataSource);
    }

    /**
     * Turns the connection's JSON node list into a JSONArray string and stores it under the JSON
     * nodes key of hm. A null connection, or a null or empty list, leaves hm unchanged.
     */
    private static void addParamsForWeb(WebModule webModule, ZWebURLConnection urlConn, Map<String, String> hm) {
        if (urlConn != null) {
            JSONArray jsonNodesForDB = new JSONArray();
            if (urlConn.getJsonNodeList() != null && !urlConn.getJsonNodeList().isEmpty()) {
                urlConn.getJsonNodeList().forEach(jsonNodesForDB::put);
                hm.put("ZOHO_JSONNODES", String.valueOf(jsonNodesForDB));
            }

        }
    }

    @Override
    protected AgentTaskResponse performTask() {
        // Holds the file downloaded for the current module; the finally block deletes whatever
        // file it holds when the task returns.
        File fileObjNew = null;
        // objId, importType and isFromSchedule live outside the try so the catch blocks can report
        // the module being processed at failure time. importType is assigned after the started
        // check, so a failure before that point reports the previous module's type, or null.
        Long objId = null;
        String importType = null;
        boolean isFromSchedule = false;
        WebDataSource webDataSource = null;
        // Collects one result object per uploaded module; on failure the error entry is appended
        // here, so earlier successes stay in the response.
        JSONArray jsonArray = new JSONArray();
        try {
            webDataSource = getWebDataSource();
            for (WebModule webModule : webDataSource.getWebModules()) {
                ZWebURLConnection urlConn = webModule.getPaginationURLConnection();
                isFromSchedule = webModule.getIsFromScheduleCheck();
                objId = webModule.getObjId();
                if (DuckDBAPI.isUploadStarted(getTaskId(), objId)) {
                    LOGGER.log(Level.INFO, "The import for this table :: {0} is already started, so skipping it.", String.valueOf(objId));
                    continue;
                }

                // The object is recorded before the download begins, so it is marked even if the
                // download or upload then fails.
                DuckDBAPI.insertTaskObjectDetails(getTaskId(), objId);
                importType = webModule.getImportType();
                urlConn.setFilePath(webModule.getFilepath());
                // A method of exactly "POST" sends 1 and any other value sends 0. The size limit
                // comes from the URLFILEMAXSIZE config property, and a missing or non-numeric
                // value makes Long.valueOf throw NumberFormatException, which the generic catch
                // reports as UNKNOWN_ERROR. When the module can add new columns, row headers and
                // row nodes are passed as null instead of the module's fixed lists.
                fileObjNew = urlConn.downloadPage(webModule.getURL(), webModule.getUrlMethod().equals("POST")?1:0, Long.valueOf(AgentConfigCache.getConfigProperty("URLFILEMAXSIZE")), webModule.getPayloadObject(), webModule.getFileConversionObject(), webModule.getCanAddNewColumn() ? null : webModule.getRowHeadersForJSON(), webModule.getCanAddNewColumn() ? null : webModule.getRowNodesForJSON(), webModule.getRetainColumns());
                Map<String, String> hm = webModule.getImportParams();
                addParamsForWeb(webModule, urlConn, hm);
                // The downloaded file's path is uploaded under the module's reports table name and
                // object id, and the returned status becomes this module's FILESTATUS.
                JSONObject status = DataUploader.uploadCSVFile(getTaskId(), webDataSource.getZRCredential(), hm, webModule.getTableNameInReports(), webModule.getObjId(), fileObjNew.getPath(), true, true, getServerHost());
                JSONObject resJsonObject = new JSONObject();
                if (webModule.getTableNameInReports() != null) {
                    resJsonObject.put("REPORTSTABLENAME", webModule.getTableNameInReports());
                }
                resJsonObject.put("FILESTATUS", status);
                // Adds refreshed OAuth tokens only for scheduled modules whose refresh token has
                // expired, using the helper in UploadWebFileTask.
                UploadWebFileTask.addOAuthTokensToSuccessTaskResponse(webModule, urlConn, resJsonObject);
                jsonArray.put(resJsonObject);
            }
            SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
            // CONNECTIONID appears only on the full-success response; the error path sets RESULT
            // alone.
            successTaskResponse.setResponse(new JSONObject().put("RESULT", jsonArray).put("CONNECTIONID", webDataSource.getConnectionId()));
            return successTaskResponse;

        } catch (ZRAgentException zr) {
            LOGGER.log(Level.SEVERE, "Error Occurred while Executing UploadWebFilePaginationTask ::: {0}", zr.getMessage());
            // Failures are still returned as a SuccessTaskResponse, with the error shown as a
            // FILESTATUS entry with STATUS 2 inside RESULT.
            SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
            UploadWebFileTask.setResponseForTaskResponse(successTaskResponse, objId, importType, isFromSchedule, zr, webDataSource, jsonArray);
            return successTaskResponse;
        } catch (ZWebConnectorException ze) {
            LOGGER.log(Level.SEVERE, "Error Occurred while Executing UploadWebFilePaginationTask ::: {0}", ze.getMessage());
            SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
            ZWebConnectorErrorCode connectorErrorCode = ze.getConnectorErrorCode();
            // Maps the connector's error code, name, name arguments and HTTP status onto an agent
            // error code and keeps ze.valToReplace as the replacement values. Without a connector
            // code, the error becomes UNKNOWN_ERROR.
            ZRAgentException zr = connectorErrorCode != null ? new ZRAgentException(new ZRAgentErrorCode(connectorErrorCode.errorCode,
                    connectorErrorCode.errorName, connectorErrorCode.errorNameArgs,
                    connectorErrorCode.httpStatusCode), ze.valToReplace, ze) : new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR, null, ze);
            UploadWebFileTask.setResponseForTaskResponse(successTaskResponse, objId, importType, isFromSchedule, zr, webDataSource, jsonArray);
            return successTaskResponse;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred while Executing UploadWebFilePaginationTask ::: {0}", e.getMessage());
            SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
            // Any other exception, including runtime ones, is wrapped as UNKNOWN_ERROR.
            ZRAgentException zr = new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR, null, e);
            UploadWebFileTask.setResponseForTaskResponse(successTaskResponse, objId, importType, isFromSchedule, zr, webDataSource, jsonArray);
            return successTaskResponse;
        } finally {
            // Runs on every return path, so the file held in fileObjNew is removed after both
            // success and failure.
            if (fileObjNew != null) {
                fileObjNew.delete();
            }
        }

    }
}
