package com.zoho.agent.framework.task;

import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.framework.task.intrface.AgentTask;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Response class for the failure tasks
 *
 */
public class FailureTaskResponse extends AbstractAgentTaskResponse {

    private static final Logger LOGGER = Logger.getLogger(FailureTaskResponse.class.getName());

    /**
     * Constructs the failure response object with the given agent task and the exception
     * @param agentTask agent task the response belongs to
     * @param zrex the exception due to which the task has failed
     */
    public FailureTaskResponse(AgentTask agentTask, ZRAgentException zrex) {
        // Status FAILURE is set first by the parent; the error fields are then added to the same
        // object.
        super(agentTask, Status.FAILURE);
       try {
           //Adding other attributes of exception in to the response
            jsonObject.put("errCode", zrex.getZrAgentErrorCode().errorCode) //NO I18N
                    .put("exceptionMessage", zrex.getCause())//NO I18N
                    .put("i18nKey",zrex.getZrAgentErrorCode().errorMsgKey)//NO I18N
                    .put("error", zrex.getZrAgentErrorCode().errorName) //NO I18N
                    .put("values", Arrays.toString(zrex.getValsToReplace())) //NO I18N
                    .put("STATUSCODE",zrex.getZrAgentErrorCode().httpStatusCode);//NO I18N
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while constructing the failuretaskresponse", ex);//NO I18N
        }

    }

    public FailureTaskResponse(String json) {
        super(json);
    }

    public String getErrorCode() {
        try {
            return jsonObject.getString("errCode"); //NO I18N
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the error code", ex);//NO I18N
        }
        return null;
    }

    public String getStatusCode() {
        try {
            return jsonObject.getString("STATUSCODE"); //NO I18N
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the I18N key", ex);//NO I18N
        }
        // Returns "0" when STATUSCODE cannot be read.
        return "0";
    }

    public String getI18nKey() {
        try {
            return jsonObject.getString("i18nKey");//NO I18N
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the I18N key", ex);//NO I18N
        }
        return null;
    }

    public String getCause() {
        try {
            return jsonObject.getString("exceptionMessage"); //NO I18N
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the cause", ex);//NO I18N
        }
        return null;
    }

    public String getErrorName() {
        try {
            return jsonObject.getString("error"); //NO I18N
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the error name", ex);//NO I18N
        }
        return null;
    }

    public String[] getValsToReplace() {
        try {
            String values = jsonObject.getString("values");
            // Reverses Arrays.toString: "null" gives null, "[]" an empty array, "[a, b]" gives a
            // and b. Text without brackets is split on bare commas.
            if ("null".equals(values)) {
                return null;
            }
            if (values.startsWith("[") && values.endsWith("]")) {
                values = values.substring(1, values.length() - 1);
                return values.isEmpty() ? new String[0] : values.split(", ");
            }
            return values.split(",");
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the value to replace", ex);//NO I18N
        }
        return null;
    }
}
