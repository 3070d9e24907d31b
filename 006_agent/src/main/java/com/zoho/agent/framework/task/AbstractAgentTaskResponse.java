package com.zoho.agent.framework.task;

import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.task.intrface.AgentTask;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.agent.framework.task.intrface.AgentTaskResponseHandler;
import com.zoho.agent.utils.AgentTaskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class for all Agent Task Response classes<br>
 * Every Agent Task Response class must extend this class and make use of its getter and setter methods
 */
public abstract class AbstractAgentTaskResponse implements AgentTaskResponse {

    private static final Logger LOGGER = Logger.getLogger(AbstractAgentTaskResponse.class.getName());
    /**
     * All state lives in this object: AGENT_ID, ZSOID, ZUID, TASK_ID, H (handler class name), RT
     * (response type), S (status) and R (response body). toString serializes it.
     */
    protected JSONObject jsonObject = new JSONObject();

    /**
     * Creates the object with the given task and status
     * @param agentTask {@link AgentTask} object
     * @param stat response status
     */
    protected AbstractAgentTaskResponse(AgentTask agentTask, Status stat) {
        // Responses default to the DEFAULT type; only BATCH is treated specially on
        // deserialization.
        this(agentTask,stat,"DEFAULT");
    }

    protected AbstractAgentTaskResponse(AgentTask agentTask, Status stat,String responseType) {
        try {
            // A JSONException here is only logged, so the object may carry fewer keys than
            // requested.
            jsonObject.put("AGENT_ID", agentTask.getAgentId()).put("ZSOID", agentTask.getZsoId())//NO I18N
                    .put("TASK_ID", agentTask.getTaskId()).put("H", agentTask.getAgentTaskResponseHandler()).put("RT", responseType).put("S", stat.toString());//NO I18N
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);

        }
    }

    protected AbstractAgentTaskResponse(String agentId, String taskId, String handler, Status status) {
        this(agentId,taskId,handler,status,"DEFAULT");
    }

    protected AbstractAgentTaskResponse(String agentId, String zsoId, String taskId, String handler, Status status) {
        this(agentId, zsoId, taskId, handler, status, "DEFAULT");
    }

    /**
     * Creates the object with the given agentId, taskId,job status and the corresponding handler
     * @param agentId
     * @param taskId
     * @param handler corresponding AgentTaskResponseHandler class name
     * @param status job status
     */
    protected AbstractAgentTaskResponse(String agentId, String taskId, String handler, Status status, String responseType) {
        try {
            jsonObject.put("AGENT_ID", agentId).put("TASK_ID", taskId).put("H", handler).put("RT", responseType).put("S", status);//NO I18N
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    protected AbstractAgentTaskResponse(String agentId, String zsoId, String taskId, String handler, Status status, String responseType) {
        try {
            jsonObject.put("AGENT_ID", agentId).put("ZSOID", zsoId).put("TASK_ID", taskId).put("H", handler).put("RT", responseType).put("S", status);//NO I18N
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * Creates the object from the given serialized json string
     * @param jsonStr
     */
    protected AbstractAgentTaskResponse(String jsonStr) {
        try {
            // On a parse error the field keeps its empty initial object, so later getters return
            // null.
            jsonObject = new JSONObject(jsonStr);
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * Deserializes the input json string to {@link AgentTaskResponse} object
     * @param serializedJsonString string that is to be  deserialized
     * @return
     */
    public static AgentTaskResponse deserializeTaskResponse(String serializedJsonString) {
        try {
            AgentTaskUtil.stringValidate(serializedJsonString);

            JSONObject jsonObject = new JSONObject(serializedJsonString);

            // BATCH is checked first, so a batch response stays a batch response whatever its
            // status.
            if (jsonObject.has("RT") && jsonObject.getString("RT").equals("BATCH")) {
                return new AgentBatchTaskResponse(serializedJsonString);
            } else if (Status.valueOf(jsonObject.getString("S")) == Status.SUCCESS || Status.valueOf(jsonObject.getString("S")) == Status.CONTINUE) {
                return new SuccessTaskResponse(serializedJsonString);
            } else {
                return new FailureTaskResponse(serializedJsonString);
            }
        } catch (Exception e) {
            throw new ZRAgentException(ZRAgentErrorCodes.ERROR_DURING_DESERIALIZATION,new Object[]{serializedJsonString}, e);
        }
    }

    /**
     * Returns the response as {@link JSONObject}
     * @return
     */
    @Override
    public JSONObject getResponse() {
        try {
            // Returns null when no R body has been set.
            return jsonObject.getJSONObject("R");
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            return null;
        }
    }

    @Override
    public void setResponse(JSONObject jsonObject) throws JSONException {
        // Replaces any earlier body under R.
        this.jsonObject.put("R", jsonObject);
    }

    /**
     * Sets the status.This method is for use of AgentBatchResponse which has multiple responses inside.
     * @param status
     */
    @Override
    public void setStatusForBatch(Status status) {
        try {
            jsonObject.put("S", status);
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "Exception in AgentBatchTaskResponse setStatus jsonobject::{0}", e.getMessage());
        }

    }

    @Override
    public Status getStatus() {
        try {
            // S must hold the exact name of a Status constant; an unknown name makes valueOf throw
            // IllegalArgumentException, which is not caught here.
            return Status.valueOf(jsonObject.getString("S"));//NO I18N
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            return null;
        }
    }

    @Override
    public String getAgentId() {
        try {
            // String.valueOf covers both stored forms: a long from the AgentTask constructor and a
            // string from the others.
            return String.valueOf(jsonObject.get("AGENT_ID"));//NO I18N
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            return null;
        }
    }

    @Override
    public String getZsoId() {
        try {
            // An absent ZSOID yields null rather than an error, since only some constructors set
            // it.
            return (jsonObject.has("ZSOID")) ? String.valueOf(jsonObject.get("ZSOID")) : null;//NO I18N
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            return null;
        }
    }

    @Override
    public String getZuId() {
        try {
            return (jsonObject.has("ZUID")) ?  String.valueOf(jsonObject.get("ZUID")) : null;//NO I18N
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Sets the ZUID of this response.
     * @param zuId
     * @throws JSONException
     */
    @Override
    public void setZuId(Long zuId) throws JSONException {
        // A null zuId removes the ZUID key, as org.json drops keys put with null.
        jsonObject.put("ZUID", zuId);
    }

    @Override
    public String getTaskId() {
        try {
            return jsonObject.getString("TASK_ID");//NO I18N
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            return null;
        }
    }

    @Override
    public String toString() {
        return jsonObject.toString();
    }

    /**
     * Returns the corresponding handler class for this object
     * @return corresponding AgentTaskResponseHandler object
     * @throws Exception
     */
    @Override
    public AgentTaskResponseHandler getResponseHandler() throws Exception {
        // H must name a class visible to this class loader with a public no-argument constructor;
        // a new handler is created on each call.
        Class<?> handlerClz = Class.forName(jsonObject.getString("H"), false, AbstractAgentTaskResponse.class.getClassLoader());
        if (AgentTaskResponseHandler.class.isAssignableFrom(handlerClz)) {
            return (AgentTaskResponseHandler) handlerClz.newInstance();
        }
        // Reached when H names a class that does not implement AgentTaskResponseHandler.
        throw new ZRAgentException(ZRAgentErrorCodes.INVALID_HANDLER, null, null);
    }

}
