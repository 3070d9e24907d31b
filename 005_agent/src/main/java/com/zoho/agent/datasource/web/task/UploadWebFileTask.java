/*
 * Runs a web import: for each web module of the task's data source, it downloads a file from the
 * module's URL, converts non-CSV downloads with the module's conversion object, uploads the file
 * through DataUploader and collects one status object per module into a RESULT array. performTask
 * drives this loop. addParamsForWeb adds JSON node names to the module's import parameters before
 * the upload. addOAuthTokensToSuccessTaskResponse copies renewed tokens into the result for
 * scheduled imports. The first failure ends the loop, and setResponseForTaskResponse appends a
 * STATUS 2 entry for the module being processed, so failures are also returned as a
 * SuccessTaskResponse.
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
import com.zoho.agent.utils.AgentConstants;
import com.zoho.web.connection.ZWebURLConnection;
import com.zoho.web.error.ZWebConnectorErrorCode;
import com.zoho.web.error.ZWebConnectorException;
import com.zoho.web.fileconversion.ZWebFileConversionMain;
import com.zoho.web.webimport.ZWebImport;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * getWebDataSource, used by performTask, comes from AbstractWebTask, and each constructor only
 * passes its arguments to it.
 */
public class UploadWebFileTask extends AbstractWebTask {

	private static final Logger LOGGER = Logger.getLogger(UploadWebFileTask.class.getName());

	public UploadWebFileTask(long agentId, WebDataSource webDataSource) {
		super(agentId, webDataSource);
	}

	public UploadWebFileTask(long agentId, long zsoId, WebDataSource webDataSource) {
		super(agentId, zsoId, webDataSource);
	}

	public UploadWebFileTask(AgentTaskMessage taskMessage) {
		super(taskMessage);
	}

	/**
	 * Adds the OAuth tokens to the result JSON when a scheduled import finds the
	 * refresh token expired.
	 * 
	 * @param webModule
	 * @param urlConn
	 * @param resJsonObject
	 */
	protected static void addOAuthTokensToSuccessTaskResponse(WebModule webModule, ZWebURLConnection urlConn,
			JSONObject resJsonObject) {
		// Any exception here is caught and logged, so a problem copying tokens never fails a
		// module that was already uploaded.
		try {
			// Tokens are added only for a scheduled import, with a connection object, whose
			// refresh token is reported expired; otherwise the result has no OAUTH_ keys.
			if (webModule.getIsSchedule() && urlConn != null && urlConn.isRefreshTokenExpired()) {
				resJsonObject.put("OAUTH_ACCESSTOKEN", urlConn.getAccessToken());
				resJsonObject.put("OAUTH_REFRESHTOKEN", urlConn.getRefreshToken());
				// The expiry time goes in as a string, unlike the two token values.
				resJsonObject.put("OAUTH_EXPIRYTIME", String.valueOf(urlConn.getExpiryTime()));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error Occurred while adding OAuth Tokens to Success task Response ::: ",
					e.getMessage());
		}
	}

	/**
	 * Adds JSON nodes (for non-CSV file types) for web import task
	 * 
	 * @param webModule
	 * @param urlConn
	 * @param fileConversionObj
	 * @param importParams
	 */
	private static void addParamsForWeb(WebModule webModule, ZWebURLConnection urlConn,
			ZWebFileConversionMain fileConversionObj, Map<String, String> importParams) {
		JSONArray jsonNodesForDB = new JSONArray();
		// The comparison is case-sensitive, so only the exact type "CSV" is skipped; a null
		// conversion object or an empty allowed-nodes list also leaves importParams unchanged.
		if (!webModule.getFileType().equals("CSV") && fileConversionObj != null) {
			List<String> allowedNodesForJSON = new ArrayList<>(fileConversionObj.getAllowedNodesList());
			if (!allowedNodesForJSON.isEmpty()) {
				for (String s : allowedNodesForJSON) {
					jsonNodesForDB.put(s);
				}
				// The names are stored as JSON array text in the map that was passed in, so the
				// caller's map holds them when it is given to the upload; nodes a and b give
				// ["a","b"].
				importParams.put("ZOHO_JSONNODES", String.valueOf(jsonNodesForDB));
			}
		}
	}

	/**
	 * Builds the error response: it adds one FILESTATUS entry with STATUS 2 and the error's
	 * message key and code to resultArray and sets RESULT to that array, which keeps the entries
	 * of modules that succeeded earlier; CONNECTIONID is not set on this path.
	 */
	static void setResponseForTaskResponse(SuccessTaskResponse successTaskResponse, Long objId, String importType,
			boolean isFromSchedule, ZRAgentException zr, WebDataSource webDataSource, JSONArray resultArray) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("OBJID", objId).put("IMPORTTYPE", importType).put("ISFROMSCHEDULE", isFromSchedule)
					.put("STATUS", 2).put("REASON", zr.getZrAgentErrorCode().errorMsgKey)
					.put("ERRORCODE", zr.getZrAgentErrorCode().errorCode);
			// Replacement values are flattened with Arrays.toString, so {"x","y"} becomes "[x,
			// y]".
			if (zr.getValsToReplace() != null) {
				jsonObject.put("VALS", Arrays.toString(zr.getValsToReplace()));
			}
			// Each link in the chain is checked, so a missing data source, credential or import
			// map just leaves ZOHO_SYNC_ID out.
			if (webDataSource != null && webDataSource.getZRCredential() != null
					&& webDataSource.getZRCredential().getImportParams() != null
					&& webDataSource.getZRCredential().getImportParams().get("ZOHO_SYNC_ID") != null) {
				jsonObject.put("ZOHO_SYNC_ID",
						webDataSource.getZRCredential().getImportParams().get("ZOHO_SYNC_ID"));
			}
			successTaskResponse.setResponse(new JSONObject()
					.put("RESULT", resultArray.put(new JSONObject().put("FILESTATUS", jsonObject))));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception when Constructing TaskResponse for Exception ::: ", e.getMessage());
		}
	}

	/**
	 * Downloads the third-party files, converts file (if not CSV), uploads it and
	 * returns the result as JSON.
	 * 
	 * @return AgentTaskResponse
	 */
	@Override
	protected AgentTaskResponse performTask() {
		// Declared outside the try so that the finally block can delete it on both the success and
		// the failure paths.
		File fileObj = null; // downloaded file object
		// objId, importType and isFromSchedule are refreshed at the start of each module, so the
		// error entry names the module that failed; before the first module they stay null, null
		// and false.
		Long objId = null;
		String importType = null;
		boolean isFromSchedule = false;
		WebDataSource webDataSource = null;
		JSONArray jsonArray = new JSONArray();
		try {
			webDataSource = getWebDataSource();
			for (WebModule webModule : webDataSource.getWebModules()) {
				JSONObject resJsonObject = new JSONObject();
				ZWebURLConnection urlConn = webModule.getConnectionObject();
				ZWebFileConversionMain fileConversionObj = null;
				isFromSchedule = webModule.getIsFromScheduleCheck();
				objId = webModule.getObjId();
				importType = webModule.getImportType();
				// The download name is a random UUID followed by System.nanoTime. The size limit
				// is parsed from the URLFILEMAXSIZE agent property, and a missing or non-numeric
				// value makes Long.valueOf throw, which ends in the generic catch as
				// UNKNOWN_ERROR.
				ZWebImport webImport = new ZWebImport(webModule.getURL(), webModule.getUrlMethod(),
						UUID.randomUUID() + "_" + System.nanoTime(), webModule.getFileType(),
						webModule.getFilepath(), webModule.getPayloadDetails(),
						Long.valueOf(AgentConstants.getAgentConfig().getProperty("URLFILEMAXSIZE")), urlConn, 0,
						false, false, false, false);
				fileObj = webImport.downloadFile();
				if (!webModule.getFileType().equals("CSV")) {
					fileConversionObj = webModule.getFileConversionObject();
					// fileObj is replaced by the converted file. A null retainColumns is passed as
					// false.
					fileObj = webImport.convertFile(fileConversionObj, fileObj, (webModule.getRetainColumns() != null) ? webModule.getRetainColumns() : false);
				}
				Map<String, String> importParams = webModule.getImportParams();
				addParamsForWeb(webModule, urlConn, fileConversionObj, importParams);
				// The path uploaded is the converted file for non-CSV types and the raw download
				// for CSV.
				JSONObject status = DataUploader.uploadCSVFile(webDataSource.getZRCredential(), importParams,
						webModule.getTableNameInReports(), webModule.getObjId(), fileObj.getPath(), true, true);
				if (webModule.getTableNameInReports() != null) {
					resJsonObject.put("REPORTSTABLENAME", webModule.getTableNameInReports());
				}
				resJsonObject.put("FILESTATUS", status);
				addOAuthTokensToSuccessTaskResponse(webModule, urlConn, resJsonObject);
				jsonArray.put(resJsonObject);
			}
			// Reached only when every module has uploaded, so RESULT then holds one entry per
			// module, in module order.
			SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
			successTaskResponse.setResponse(new JSONObject().put("RESULT", jsonArray).put("CONNECTIONID",
					webDataSource.getConnectionId()));
			return successTaskResponse;
		} catch (ZRAgentException zr) {
			LOGGER.log(Level.SEVERE, "Error Occurred while Executing UploadWebFileTask ::: ", zr.getMessage());
			SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
			setResponseForTaskResponse(successTaskResponse, objId, importType, isFromSchedule, zr, webDataSource, jsonArray);
			return successTaskResponse;
		} catch (ZWebConnectorException ze) {
			LOGGER.log(Level.SEVERE, "Error Occurred while Executing UploadWebFileTask ::: ", ze.getMessage());
			SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
			// A connector error code is copied field by field into a new ZRAgentErrorCode together
			// with the exception's replacement values. Without a code, the generic UNKNOWN_ERROR
			// is used instead.
			ZWebConnectorErrorCode connectorErrorCode = ze.getConnectorErrorCode();
			ZRAgentException zr = ((connectorErrorCode != null)
					? new ZRAgentException(new ZRAgentErrorCode(connectorErrorCode.errorCode, connectorErrorCode.errorName, connectorErrorCode.errorNameArgs, connectorErrorCode.httpStatusCode), ze.valToReplace, ze)
					: new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR, null, ze));
			setResponseForTaskResponse(successTaskResponse, objId, importType, isFromSchedule, zr, webDataSource, jsonArray);
			return successTaskResponse;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error Occurred while Executing UploadWebFileTask ::: ", e.getMessage());
			SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
			ZRAgentException zr = new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR, null, e);
			setResponseForTaskResponse(successTaskResponse, objId, importType, isFromSchedule, zr, webDataSource, jsonArray);
			return successTaskResponse;
		} finally {
			// Only the file that fileObj points to on exit is deleted, and the boolean returned by
			// delete is ignored.
			if (fileObj != null) {
				fileObj.delete();
			}
		}
	}
}
