/*
 * Reads a sample of each file listed in the task's data source and returns the samples as a
 * preview. performTask rebuilds the data source from the task message and walks its modules in
 * order. It reads each file as a string, bounded by the credential's maximum sample size, and adds
 * one JSON entry per file. Any exception stops the loop and becomes a failure response.
 */
package com.zoho.agent.datasource.file.task;

import com.zoho.agent.datasource.file.FileDataSource;
import com.zoho.agent.datasource.file.FileModule;
import com.zoho.agent.datasource.file.credential.FileCredential;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.FailureTaskResponse;
import com.zoho.agent.framework.task.SuccessTaskResponse;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.agent.utils.FileUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSampleFileCSVTask extends AbstractFileTask {
	private static final Logger LOGGER = Logger.getLogger(GetSampleFileCSVTask.class.getName());

	public GetSampleFileCSVTask(AgentTaskMessage taskMessage) {
		super(taskMessage);
	}

	public GetSampleFileCSVTask(long agentId, FileDataSource fileDataSource) {
		super(agentId, fileDataSource);
	}
	
	public GetSampleFileCSVTask(long agentId, long zsoId, FileDataSource fileDataSource) {
		super(agentId, zsoId, fileDataSource);
	}

	protected AgentTaskResponse performTask() {
		try {
			FileDataSource fileDataSource = getFileDataSource();
			FileCredential fileCredential = fileDataSource.getFileCredential();

			JSONArray jsonArray = new JSONArray();
			for (FileModule fileModule : fileDataSource.getFileModules()) {
				JSONObject resJsonObject = new JSONObject();
				// The limit is read and parsed from the credential again for every module, so a
				// missing MAXSAMPLESIZE fails on the first file.
				String csvString = FileUtil.getFileAsString(fileModule.getFilePath(), fileCredential.getMaxSampleFetchSize());
				// When a module has no table name, the key is left out of the entry rather than
				// stored as null.
				if (fileModule.getTableNameInReports() != null) {
					resJsonObject.put("REPORTSTABLENAME", fileModule.getTableNameInReports());
				}
				resJsonObject.put("FILESTRING", csvString);
				jsonArray.put(resJsonObject);
			}

			SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
			// The result is one PREVIEW array with an entry per module, in module order. An empty
			// module list gives an empty array, not a failure.
			successTaskResponse.setResponse(new JSONObject().put("PREVIEW", jsonArray));
			return successTaskResponse;
		}
		catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Failure while getting the sample", exception);
			// Agent exceptions keep their own error code, and any other exception is wrapped as
			// UNKNOWN_ERROR with the cause kept.
			return exception instanceof ZRAgentException ? new FailureTaskResponse(this, (ZRAgentException) exception) : new FailureTaskResponse(this, new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR, null, exception));
		}
	}
}
