package com.zoho.agent.framework.task;

import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.factory.AgentTaskFactory;
import com.zoho.agent.framework.task.intrface.AgentTask;
import com.zoho.agent.system.task.AgentSystemTask;
import com.zoho.agent.utils.AgentTaskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the agent task message.Handles Deserialization and conversion of Agent task message<br>
 * JSONObject is used to store the task message.<br>
 * For adding new params use the appropriate method to set the params
 */
public class AgentTaskMessage implements ZRAgentErrorCodes {

    private static final Logger LOGGER = Logger.getLogger(AgentTaskMessage.class.getName());
    /**
     * Holds the whole message; every getter and setter reads or writes this object directly.
     */
    JSONObject jsonObject = new JSONObject();

    /**
     * To identify the task, the agentId and a taskId is provided..<br>
     * TaskId is generated using the agentId, the current time in millisecond and a random number.<br>
     * The task category is stored to identify the category of the task.
     *
     * @param agentId the unique id of the agent.
     * @param taskCategory type of task
     * @throws ZRAgentException
     */
    public AgentTaskMessage(long agentId, String taskCategory) throws ZRAgentException {
        try {
            AgentTaskUtil.longValidate(agentId);
            // TASK_ID is agentId, an underscore, the epoch millis and a random int below 50000,
            // joined as text: agent 7 at millis 1000 with random 123 gives 7_1000123. Validation
            // and JSON errors both surface as CANNOT_INSTANTIATE_TASKOBJECT.
            jsonObject.put("AGENT_ID", agentId).put("TASK_ID", agentId + "_" + System.currentTimeMillis() + (int)(Math.random() * 50000)).put("tc", taskCategory);
        } catch (Exception e) {           
            throw new ZRAgentException(CANNOT_INSTANTIATE_TASKOBJECT, null, e);
        }
    }
    public AgentTaskMessage(long agentId, long zsoId, String taskCategory) throws ZRAgentException {
        try {
            AgentTaskUtil.longValidate(agentId);            
            // Same as above with ZSOID added.
            jsonObject.put("AGENT_ID", agentId).put("ZSOID",zsoId).put("TASK_ID", agentId + "_" + System.currentTimeMillis() + (int)(Math.random() * 50000)).put("tc", taskCategory);           
        } catch (Exception e) {
            throw new ZRAgentException(CANNOT_INSTANTIATE_TASKOBJECT,null, e);
        }
    }
    /**
     * This is used in {@link #deserializeTaskMessage(java.lang.String) }
     * @param jsonObject JsonObject to be wrapped
     * @throws ZRAgentException
     */
    public AgentTaskMessage(JSONObject jsonObject) throws ZRAgentException {
        // The given object is held, not copied, so changes through either reference are seen by
        // both.
        this.jsonObject = jsonObject;
    }

    /**
     * Deserializes string message to an object.
     * @param serializedJsonString string format of the object.
     * @return AgentTaskMessage object.
     * @throws ZRAgentException
     */
    public static AgentTaskMessage deserializeTaskMessage(String serializedJsonString) throws ZRAgentException {
         try {
            // Both a failed validation and a parse error are reported as
            // ERROR_DURING_DESERIALIZATION with the raw string.
            AgentTaskUtil.stringValidate(serializedJsonString);
            return new AgentTaskMessage(new JSONObject(serializedJsonString));
        } catch (Exception e) {
            throw new ZRAgentException(ERROR_DURING_DESERIALIZATION,new Object[]{serializedJsonString}, e);
        }
    }

    /**
     * Converts the given agent task to a message hashtable.
     * @param agentTask AgentTask to be converted
     * @return Hashtable
     */
    public static Hashtable<?, ?> getAsDMSMessage(AgentTask agentTask) {
        HashMap<String, String> reqParam = new HashMap<String, String>();
        // Only system tasks contribute extra params; a task in that category must be an
        // AgentSystemTask or the cast fails.
        if (AgentTask.TaskCategory.SYSTEM_TASK.equals(agentTask.getTaskCategory())) {
            Map<String, String> paramMap = ((AgentSystemTask) agentTask).getSystemTaskParams();
                if (paramMap != null && !paramMap.isEmpty()) {
                    reqParam.putAll(paramMap);
                }
         }
        // MSG is put after the system params, so a param named MSG is overwritten by the
        // serialized task message.
        reqParam.put("MSG", agentTask.getTaskMessage().toString()); //NO I18N
        return formWMSHashtable(agentTask.getRequestType(), String.valueOf(agentTask.getAgentId()), reqParam);
    }

     private static Hashtable<?, ?> formWMSHashtable(String requestType, String requestID, Map<String, String> reqParam) {
        JSONObject jsonToSend = new JSONObject();
        try {
            // REQUEST_TYPE and AGENT_REQUEST_ID go in first, so a param with either key replaces
            // them.
            JSONObject jsonObj = new JSONObject().put("REQUEST_TYPE", requestType).put("AGENT_REQUEST_ID", requestID); //NO I18N
            if (reqParam != null && !reqParam.isEmpty()) {
                for (Map.Entry<String, String> entry : reqParam.entrySet()) {
                    jsonObj.put(entry.getKey(), entry.getValue());
                }
            }
            // Result shape: content maps to the text of {"RequestList":[{REQUEST_TYPE,
            // AGENT_REQUEST_ID, params, MSG}]}. On a JSONException the content may be just {}.
            jsonToSend.put("RequestList", new JSONArray().put(0, jsonObj));
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while forming the hashtable :: {0}", ex.getMessage());//NO I18N
        }
        Hashtable<String, String> dataTable1 = new Hashtable<String, String>();
        dataTable1.put("content", jsonToSend.toString());//NO I18N
        return dataTable1;
    }

    /**
     * Returns {@link AgentTask}  from {@link Hashtable}
     * @param info hashtable to be converted to AgentTask
     * @return {@link AgentTask}
     * @throws JSONException
     */
    public static AgentTask getAgentTaskFromHashTable(Hashtable<?, ?> info) throws JSONException {
        // Reverses getAsDMSMessage: only the first RequestList entry is read, and its MSG is
        // parsed as a task message and turned into a task by class name.
        AgentTaskMessage taskMsg = AgentTaskMessage.deserializeTaskMessage((((new JSONObject(info.get("content").toString())).getJSONArray("RequestList"))).getJSONObject(0).get("MSG").toString()); //NO I18N
        AgentTask agentTask = AgentTaskFactory.getAgentTask(taskMsg);
        return agentTask;
    }

    /**
     * Returns the current task id.
     * @return long taskId.
     */
    public final long getTaskId() {
        try {
            // Reads key I, and returns 0 when it is missing or not numeric.
            return jsonObject.getLong("I"); //NO I18N
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the task id :: {0}", ex.getMessage()); //NO I18N
            return 0;
        }
    }

    public final String getTaskType() {
        try {
            // Key T names the task class that AgentTaskFactory loads; null when absent.
            return jsonObject.getString("T"); //NO I18N
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the task type :: {0}", ex.getMessage());//NO I18N
            return null;
        }
    }

    /**
     * Returns the current task message.
     * @return JSONObject of the current task.
     */
    public final JSONObject getAgentTaskMessageJSONObject() {
        // Returns the live object, not a copy.
        return jsonObject;
    }

    /**
     * Use this method to set any attributes to on your own.<br>
     * @param key key of the param.
     * @param value value of the param.
     */
    public final void setParam(String key, String value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while setting the param :: {0}", ex.getMessage());//NO I18N
        }
    }

    /**
     * Use this method to get an attributes
     * @param key key of the param.
     * @return value to the key.
     */
    public final String getParam(String key) {
        AgentTaskUtil.stringValidate(key);
        try {
            // Returns null when the key is absent.
            return jsonObject.getString(key);
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the param :: {0}", ex.getMessage());//NO I18N
        }
        return null;
    }

    /**
     * Use this method to get an attributes
     * @param key key of the param
     * @param defaultValue value to return if could not find
     * @return value to the key or defaultValue if could not find
     */
    public final String getParam(String key, String defaultValue) {
        AgentTaskUtil.stringValidate(key);
        // Returns defaultValue when the key is absent, without logging.
        return jsonObject.optString(key, defaultValue);
    }

    /**
     * Returns {@link java.util.Map<String, String>}  value to the key.<br>
     * @param key key of the param
     * @return return Map
     */
    public final Map<String, String> getMap(String key) {
        Map<String, String> toReturn = new HashMap<String, String>();
        AgentTaskUtil.stringValidate(key);
        try {
            // A missing key gives an empty map; a failure midway keeps the entries already read.
            JSONObject mapObject = jsonObject.getJSONObject(key);
            String mapKey;
            for (Iterator<?> mapIterator = mapObject.keys(); mapIterator.hasNext();) {
                mapKey = String.valueOf(mapIterator.next());
                toReturn.put(mapKey, mapObject.getString(mapKey));
            }
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the map :: {0}", ex.getMessage()); //NO I18N
        }
        return toReturn;
    }

    /**
     * Returns {@link java.util.List<String>}  value to the key.<br>
     * @param key key of the param
     */
    public final List<String> getList(String key) {
        AgentTaskUtil.stringValidate(key);
        List<String> toReturn = new ArrayList<String>();
        try {
            // A missing key gives an empty list; a failure midway keeps the items already read.
            JSONArray jsonArray = jsonObject.getJSONArray(key);
            for (int i = 0; i < jsonArray.length(); i++) {
                toReturn.add(jsonArray.getString(i));
            }
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the list :: {0}", ex.getMessage());//NO I18N
        }
        return toReturn;
    }

    /**
     * Set a JSONObject as value to the specified key to this current objectJSONObject.
     * @param key key of the JSONObject.
     * @param jsonObject A JSONObject instances.
     */
    public final void setJSONObject(String key, JSONObject jsonObject) {
        AgentTaskUtil.stringValidate(key);
        try {
            this.jsonObject.put(key, jsonObject);
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while setting the json object :: {0}", ex.getMessage());
        }
    }

    /**
     * Returns the JSONObject value to the specified key.
     * @return JSONObject instances.
     */
    public final JSONObject getJsonObject(String key) {
        try {
            return jsonObject.getJSONObject(key);
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the json object :: {0}", ex.getMessage());
            return null;
        }
    }

    /**
     * Use this method to set an map in simple way as the standard Java Map<String,String>.<br>
     * If you want to set a JSONArray,JSONObject or json string, then use {@link  setJSONArray(java.lang.String, org.json.JSONArray) } or {@link  setJSONObject(java.lang.String, org.json.JSONObject)} for key-value
     * @param key key of the param
     * @param map Value to be set to the key
     */
    public final void setMap(String key, Map<String, String> map) {
        // The map is validated before it is converted and stored.
        AgentTaskUtil.mapValidate(map);
        setJSONObject(key, new JSONObject(map));
    }

    /**
     * Use this method to set an list in simple way as the standard Java List<String>.<br>
     * If you want to set a JSONArray,JSONObject or json string, then use {@link  setJSONArray(java.lang.String, org.json.JSONArray) } or {@link  setJSONObject(java.lang.String, org.json.JSONObject)} for key-value
     * @param key key of the param
     * @param list Value to be set to the key
     */
    public final void setList(String key, List<String> list) {
        AgentTaskUtil.listValidate(list);
        // The list is validated before it is converted and stored.
        setJSONArray(key, new JSONArray(list));
    }

    /**
     * Set a JSONArray value to the specified key to this current JSONARRAY.
     * @param key key of the JSONArray.
     * @param jsonArray JSONArray to be set to the key
     */
    public final void setJSONArray(String key, JSONArray jsonArray) {
        AgentTaskUtil.stringValidate(key);
        try {
            jsonObject.put(key, jsonArray);
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while setting the json array :: {0}", ex.getMessage());
        }
    }

    @Override
    public String toString() {
        return getAgentTaskMessageJSONObject().toString();
    }

}
