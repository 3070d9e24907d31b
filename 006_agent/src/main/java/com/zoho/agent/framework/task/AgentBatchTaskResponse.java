package com.zoho.agent.framework.task;

import com.zoho.agent.framework.task.intrface.AgentTask;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.agent.framework.task.intrface.AgentTaskResponseHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Specific to AgentBatchTask related responses, the structure of which is a JSON object with an array
 * containing agent task responses of multiple agent requests. This class gives the access to get the array 
 * and set array with responses or string of an array. The status of single response.
 *
 */
public class AgentBatchTaskResponse extends AbstractAgentTaskResponse {

    private static final Logger LOGGER = Logger.getLogger(AgentBatchTaskResponse.class.getName());

    public AgentBatchTaskResponse(AgentTask agentTask, Status stat) {
        super(agentTask, stat,"BATCH");
    }

    public AgentBatchTaskResponse(String agentId, String taskId, AgentTaskResponseHandler handler, Status status) {
        // Only the handler's class name is stored, so getResponseHandler later creates a fresh
        // instance of it.
        super(agentId,taskId,handler.getClass().getName(),status,"BATCH");
    }

    public AgentBatchTaskResponse(String agentId, String zsoId, String taskId, AgentTaskResponseHandler handler, Status status) {
            super(agentId, zsoId, taskId, handler.getClass().getName(), status, "BATCH");
    }

    public AgentBatchTaskResponse(String jsonStr) {
        super(jsonStr);
    }

    /**
     * For the batch inner array with multiple responses of the same handler class type
     * @return json array with response objects
     */
    public JSONArray getResponseArray(){
        try {
            // The batch body is nested as R.RS, as written by setBatchResponse.
            return getResponse().getJSONArray("RS");
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE,"Exception in AgentBatchTaskResponse getResponse jsonobject:: {0}",e.getMessage());
        }
        return null;
    }

    /**
     * For getting single response from the json array.
     * @param index index of the particular single response
     * @return Return AgentBatchTaskResonse object.
     */
    public AgentBatchTaskResponse getSingleConstructedResponse(int index) {
        try {
            // Wraps element index of RS as the R body of a new batch response. S is not copied, so
            // the copy's getStatus returns null until a status is set; a null ZSOID or ZUID leaves
            // that key out.
            return new AgentBatchTaskResponse(new JSONObject().put("AGENT_ID", getAgentId()).put("ZSOID", getZsoId()).put("ZUID", getZuId()).put("TASK_ID", getTaskId()).put("H", jsonObject.getString("H")).put("RT", "BATCH").put("R", getResponse().getJSONArray("RS").get(index)).toString());
        } catch (JSONException e) {
            // An index outside RS also lands here and yields null.
            LOGGER.log(Level.SEVERE,"Exception in AgentBatchTaskResponse getSingleConstructedResponse jsonobject:: {0}",e.getMessage());
        }
        return null;
    }

    /**
     * For setting the status
     * @param status SUCCESS or FAILURE or CONTINUE
     */
    public void setStatus(Status status){
        try {
            jsonObject.put("S", status);
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE,"Exception in AgentBatchTaskResponse setStatus jsonobject::{0}",e.getMessage());
        }

    }

    /**
     * For the batch inner array with multiple responses of the same handler class type before sending the response back
     * @param jsonArray json array of the responses
     * @throws JSONException
     */
    public void setBatchResponse(JSONArray jsonArray) throws JSONException {
        // Replaces the whole R body with an object holding only RS.
        setResponse(new JSONObject().put("RS",jsonArray));
    }


}
