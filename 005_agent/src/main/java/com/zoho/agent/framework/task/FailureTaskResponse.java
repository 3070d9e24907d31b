/*
 * Turns an agent exception or a file-parser exception into a failure task response. Its JSON body
 * carries the error code, cause, i18n key, error name, substitution values and HTTP status, and
 * the getters read these fields back. Both exception constructors write the same six keys into the
 * inherited jsonObject, while the string constructor hands the JSON to the parent. The getters log
 * a JSONException and return null, except getStatusCode, which returns "0".
 */
package com.zoho.agent.framework.task;

import com.zoho.agent.datasource.file.FileConstants;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.framework.task.intrface.AgentTask;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.fileparser.exception.ZFileParserException;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public class FailureTaskResponse extends AbstractAgentTaskResponse {

    private static final Logger LOGGER = Logger.getLogger(FailureTaskResponse.class.getName());

    public FailureTaskResponse(AgentTask agentTask, ZRAgentException zrex) {
        super(agentTask, AgentTaskResponse.Status.FAILURE);
        try {
            // Values are stored as Arrays.toString text, so {"a","b"} becomes "[a, b]" and a null
            // array becomes "null", which getValsToReplace parses back; if a JSONException occurs
            // partway, the keys already put stay.
            this.jsonObject.put("errCode", zrex.getZrAgentErrorCode().errorCode)
                    .put("exceptionMessage", zrex.getCause())
                    .put("i18nKey", zrex.getZrAgentErrorCode().errorMsgKey)
                    .put("error", zrex.getZrAgentErrorCode().errorName)
                    .put("values", Arrays.toString(zrex.getValsToReplace()))
                    .put("STATUSCODE", zrex.getZrAgentErrorCode().httpStatusCode);
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while constructing the failuretaskresponse", ex);
        }
    }

    public FailureTaskResponse(AgentTask agentTask, ZFileParserException zfex) {
        super(agentTask, AgentTaskResponse.Status.FAILURE);
        try {
            this.jsonObject.put("errCode", zfex.getzFileParserErrorCode().errorCode)
                    .put("exceptionMessage", zfex.getCause())
                    .put("i18nKey", FileConstants.FILE_IMPORT_ERROR_NAME_TO_KEY_MAP.get(zfex.getzFileParserErrorCode().errorName))
                    .put("error", zfex.getzFileParserErrorCode().errorName)
                    .put("values", Arrays.toString(zfex.getValsToReplace()))
                    .put("STATUSCODE", zfex.getzFileParserErrorCode().httpStatusCode);
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while constructing the failuretaskresponse", ex);
        }
    }

    public FailureTaskResponse(String json) {
        super(json);
    }

    public String getErrorCode() {
        try {
            return this.jsonObject.getString("errCode");
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the error code", ex);
        }
        return null;
    }

    public String getStatusCode() {
        try {
            return this.jsonObject.getString("STATUSCODE");
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the I18N key", ex);
            // Returns "0" instead of null, so callers comparing status codes still get a string.
            return "0";
        }
    }

    public String getI18nKey() {
        try {
            return this.jsonObject.getString("i18nKey");
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the I18N key", ex);
        }
        return null;
    }

    public String getCause() {
        try {
            return this.jsonObject.getString("exceptionMessage");
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the cause", ex);
        }
        return null;
    }

    public String getErrorName() {
        try {
            return this.jsonObject.getString("error");
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the error name", ex);
        }
        return null;
    }

    public String[] getValsToReplace() {
        try {
            String strValues = this.jsonObject.getString("values");
            // Reverses the Arrays.toString form: "null" means the exception had no values, "[a,
            // b]" is stripped to "a, b" and split into {"a", "b"}, and "[]" becomes an empty
            // array.
            if ("null".equals(strValues)) {
                return null;
            }
            if (strValues.startsWith("[") && strValues.endsWith("]")) {
                strValues = strValues.substring(1, strValues.length() - 1);
            }
            if (strValues.isEmpty()) {
                return new String[0];
            }
            // The ", " separator matches what Arrays.toString writes between elements.
            return strValues.split(", ");
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the value to replace", ex);
        }
        return null;
    }
}
