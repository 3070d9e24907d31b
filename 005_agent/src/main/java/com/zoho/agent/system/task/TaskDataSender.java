/*
 * Sends a task's result to the server's task-data endpoint, one HTTP post per response string. The
 * constructor builds respList: a batch response becomes one string per array element, and any
 * other response becomes a single string. transferData then walks that list in order. For each
 * string it picks a client by ZUID, posts the string and logs a trimmed copy. The task is removed
 * from the active set when the last string is reached.
 */
package com.zoho.agent.system.task;

import com.zoho.agent.framework.ZAClient;
import com.zoho.agent.framework.communication.AbstractAgentDataSender;
import com.zoho.agent.framework.task.AgentBatchTaskResponse;
import com.zoho.agent.framework.task.intrface.AgentTask;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.agent.utils.AgentAPI;
import com.zoho.agent.utils.AgentConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskDataSender extends AbstractAgentDataSender {

	private static final Logger LOGGER = Logger.getLogger(RegisterAgent.class.getName());
	/**
	 * Holds the exact JSON strings that are sent, in send order; filled only by the constructor
	 * and read by transferData.
	 */
	List<String> respList = new ArrayList<>();
	public TaskDataSender(AgentTaskResponse taskResponse)
	{
		super();
		
		url = url + AgentAPI.TASK_DATA_SENDER.getUrl();
		// A batch is split so the server receives it piece by piece, and the status marks which
		// piece ends the task.
		if(taskResponse instanceof AgentBatchTaskResponse) {
			AgentBatchTaskResponse agentBatchTaskResponse = (AgentBatchTaskResponse)taskResponse;
			IntStream.range(0, agentBatchTaskResponse.getResponseArray().length()).forEach((int i) -> {
				AgentBatchTaskResponse singleResponse = agentBatchTaskResponse.getSingleConstructedResponse(i);
				// The last piece gets SUCCESS and every earlier one CONTINUE; for a 3-element
				// array the statuses are CONTINUE, CONTINUE, SUCCESS. An empty array adds nothing
				// to respList, so nothing is sent.
				if(i==agentBatchTaskResponse.getResponseArray().length()-1) {
					singleResponse.setStatus(AgentTaskResponse.Status.SUCCESS);
				}
				else{
					singleResponse.setStatus(AgentTaskResponse.Status.CONTINUE);
				}
				respList.add(singleResponse.toString());
			});
		} else {
			respList.add(taskResponse.toString());
		}		
	}
	
	public TaskDataSender(AgentTaskResponse taskResponse, String serverHost) {
		this(taskResponse);
		// Swaps the configured HOST text inside the URL built by the other constructor for the
		// given host, so the same endpoint path is posted to a different server.
		url = url.replace(String.valueOf(AgentConstants.getAgentConfig().get("HOST")), serverHost);
	}
	


 /**
  * Rewrites the parsed copy only for logging; transferData sends the original responseString, so
  * the payload on the wire is not affected.
  */
 private void handleResponseString (JSONObject jsonObject) {
	 
	try {
		// Trimming applies unless LOGSAMPLEDATA is "true"; a missing property parses as false, so
		// trimming is the default.
		if (!Boolean.parseBoolean(AgentConstants.getAgentConfig().getProperty("LOGSAMPLEDATA"))) {
			if (jsonObject.has("R")) {
				JSONObject data = (JSONObject) jsonObject.get("R");
				if (data.has("FILESTRING")) {
					// Large file content is logged as its length only, e.g. a 5000-character
					// FILESTRING becomes "length of data : 5000".
					data.put("FILESTRING", "length of data : " + data.getString("FILESTRING").length());
				} else if (data.has("PREVIEW")) {
					JSONArray jsonArray = data.getJSONArray("PREVIEW");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject value = (JSONObject) jsonArray.get(i);
						if (value.has("FILESTRING")) {
							value.put("FILESTRING", "length of data : " + value.getString("FILESTRING").length());
							jsonArray.put(i, value);
						}
						if (value.has("ALLOWEDNODES")) {
							value.put("ALLOWEDNODES",
									"No. of JSON Nodes : " + value.getJSONArray("ALLOWEDNODES").length());
							jsonArray.put(i, value);
						}
					}
					data.put("PREVIEW", jsonArray);
	
				}
				// The check is on the whole serialized text, so a METARESULT or QUERYRESULT key or
				// value at any depth masks all of R.
				if (data.toString().contains("METARESULT")|| data.toString().contains("QUERYRESULT") ) {
					jsonObject.put("R","****");
				} else {
					jsonObject.put("R", data);
				}
			}
		}
		
		LOGGER.log(Level.INFO, "responseString ::::::: {0}", jsonObject);
	} catch (JSONException e) {
		LOGGER.log(Level.SEVERE, "Error while logging the response string");
	}
		}

@Override
protected void transferData() throws Exception {
	String taskId = null;
	for(int i=0;i<respList.size();i++) {
		String responseString =respList.get(i);
		JSONObject jsonObject = new JSONObject(responseString);
		// The task is removed from the active set only on the last string and only if it carries
		// TASK_ID; this runs before that string is posted, whatever the post's outcome.
		if(taskId==null && jsonObject.has("TASK_ID") && i==respList.size()-1) {
			taskId = jsonObject.getString("TASK_ID");
			AgentTask.removeActiveTasks(taskId);
		}

		handleResponseString(jsonObject);
		paramValues = getAgentTaskDataSenderParamMap("taskresponse", responseString);
		ZAClient zacl = null;
		// A ZUID in the response selects that user's client; without one the default client posts.
		if(jsonObject.has("ZUID")) {
			zacl = ZAClient.getInstance(Long.valueOf(jsonObject.getLong("ZUID")));
		}else {
			zacl = ZAClient.getInstance();
		}
		
		// Send the response to the server
		HashMap resHeader = zacl.taskDataSender(url, paramValues, headersPair);
		String status = (String) resHeader.get("status");

		// A missing status is logged but does not stop the loop, so the remaining strings are
		// still posted and none is retried.
		if (status != null) {
			LOGGER.log(Level.INFO, "DATA SENDER status :: {0}", status);
		} else {
			LOGGER.log(Level.SEVERE, "MESSAGE SENDER failed ");
		}
	}
	LOGGER.log(Level.INFO, "Currently active task are :: {0}", AgentTask.getActiveTasks());

}

	
}
