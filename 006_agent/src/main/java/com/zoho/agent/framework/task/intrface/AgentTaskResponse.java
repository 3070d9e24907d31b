/*
 * Result of a task. It carries a JSON response, a status, and the agent, zso, zu and task ids as
 * strings, and it can supply the handler that processes it. setZuId takes a Long, while getZuId
 * returns a String.
 */
package com.zoho.agent.framework.task.intrface;

import org.json.JSONException;
import org.json.JSONObject;

public interface AgentTaskResponse {

    public JSONObject getResponse();

    public void setResponse(JSONObject response) throws JSONException;

    public Status getStatus();

    public void setStatusForBatch(Status status) throws JSONException;

    public String getAgentId();

    public String getZsoId();

    public String getZuId();

    public void setZuId(Long zuId) throws JSONException;

    public String getTaskId();

    public AgentTaskResponseHandler getResponseHandler() throws Exception;

    public enum Status {

        SUCCESS,
        FAILURE,
        CONTINUE;
    }
}
