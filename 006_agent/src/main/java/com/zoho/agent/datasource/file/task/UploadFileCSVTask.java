/*
 * Uploads each file of the task's data source through DataUploader and reports a status per file.
 * performTask rebuilds the data source from the task message and uploads the modules one after
 * another, using the data source's single reports credential. It gathers each returned status into
 * a result array. The first exception ends the loop and yields a failure response instead of a
 * partial result.
 */
package com.zoho.agent.datasource.file.task;

import com.zoho.agent.datasource.file.FileDataSource;
import com.zoho.agent.datasource.file.FileModule;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.DataUploader;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.FailureTaskResponse;
import com.zoho.agent.framework.task.SuccessTaskResponse;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadFileCSVTask extends AbstractFileTask {
	private static final Logger LOGGER = Logger.getLogger(UploadFileCSVTask.class.getName());

	public UploadFileCSVTask(AgentTaskMessage taskMessage) {
		super(taskMessage);
	}

	public UploadFileCSVTask(long agentId, FileDataSource fileDataSource) {
		super(agentId, fileDataSource);
	}
	
	public UploadFileCSVTask(long agentId, long zsoId, FileDataSource fileDataSource) {
		super(agentId, zsoId, fileDataSource);
	}

	protected AgentTaskResponse performTask() {
		try {
			FileDataSource fileDataSource = getFileDataSource();

			JSONArray jsonArray = new JSONArray();
			for (FileModule fileModule : fileDataSource.getFileModules()) {
				JSONObject resJsonObject = new JSONObject();
				// Each module supplies its own import params, table name, module id and file path,
				// while the credential is the same for every upload.
				JSONObject status = DataUploader.uploadCSVFile(fileDataSource.getZRCredential(), fileModule.getFileImportParams(), fileModule.getTableNameInReports(), fileModule.getModuleId(), fileModule.getFilePath(), true);
				if (fileModule.getTableNameInReports() != null) {
					resJsonObject.put("REPORTSTABLENAME", fileModule.getTableNameInReports());
				}
				resJsonObject.put("FILESTATUS", status);
				jsonArray.put(resJsonObject);
			}

			SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
			// The connection id is sent next to the per-file statuses, and an exception while
			// reading it also leads to the failure branch.
			successTaskResponse.setResponse(new JSONObject().put("RESULT", jsonArray).put("CONNECTIONID", fileDataSource.getConnectionId()));
			return successTaskResponse;
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while uploading the CSV file", e);
			// Agent exceptions keep their code, and all others become UNKNOWN_ERROR with the
			// original exception as cause.
			return e instanceof ZRAgentException ? new FailureTaskResponse(this, (ZRAgentException) e) : new FailureTaskResponse(this, new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR, null, e));
		}
	}
}
