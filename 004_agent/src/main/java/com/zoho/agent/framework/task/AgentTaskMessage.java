/*
 * Wraps a JSONObject as the payload of an agent task and offers typed getters and setters over its
 * keys. It also converts tasks to and from a Hashtable envelope whose "content" string holds a
 * RequestList array. getAsDMSMessage builds that envelope from a task. getAgentTaskFromHashTable
 * reverses it by reading MSG from the first request, deserializing it and passing it to
 * AgentTaskFactory. Most accessors log a JSONException and return null, 0, an empty collection or
 * a default instead of throwing.
 */
package com.zoho.agent.framework.task;

import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.factory.AgentTaskFactory;
import com.zoho.agent.framework.task.intrface.AgentTask;
import com.zoho.agent.system.task.AgentSystemTask;
import com.zoho.agent.utils.AgentTaskUtil;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentTaskMessage implements ZRAgentErrorCodes {
	
	private static final Logger LOGGER = Logger.getLogger(AgentTaskMessage.class.getName());
	
	/**
	 * Supplies the last part of every generated TASK_ID and is shared by all instances in the JVM.
	 */
	private static final AtomicLong COUNTER = new AtomicLong(0);
	
	/**
	 * Computed once, when the class is loaded.
	 */
	private static final long IP_TO_DIGITS = getIpToDigits();
	
	/**
	 * Holds every field of the message; the JSON constructor replaces it with the caller's object.
	 */
	JSONObject jsonObject = new JSONObject();
	
	public AgentTaskMessage(long agentId, String taskCategory) throws ZRAgentException {
		try {
			AgentTaskUtil.longValidate(agentId);
			// TASK_ID is built by string concatenation, not addition: agentId 5, time 1000, IP
			// digits 10001 and counter 7 give "5_1000100017". Any failure, including validation of
			// agentId, becomes CANNOT_INSTANTIATE_TASKOBJECT.
			jsonObject.put("AGENT_ID", agentId).put("TASK_ID", agentId+"_"+System.currentTimeMillis()+IP_TO_DIGITS+getCounter()).put("tc", taskCategory);
		}catch(Exception e) {
			throw new ZRAgentException(CANNOT_INSTANTIATE_TASKOBJECT, null, e);
		}
	}
	
	public AgentTaskMessage(long agentId, long zsoId,String taskCategory) throws ZRAgentException {
		try {
			AgentTaskUtil.longValidate(agentId);
			// Works like the two-argument constructor but also stores ZSOID before TASK_ID.
			jsonObject.put("AGENT_ID", agentId).put("ZSOID", zsoId).put("TASK_ID", agentId+"_"+System.currentTimeMillis()+IP_TO_DIGITS+getCounter()).put("tc", taskCategory);
		}catch(Exception e) {
			throw new ZRAgentException(CANNOT_INSTANTIATE_TASKOBJECT, null, e);
		}
	}
	
	public AgentTaskMessage(JSONObject jsonObject) throws ZRAgentException {
		// Keeps the given object itself without validating it, so later setters also change the
		// caller's JSONObject.
		this.jsonObject = jsonObject;
	}
    private static long getIpToDigits() {
    	try {
            String hostAddress = InetAddress.getLocalHost().getHostAddress();
            // Removing the dots from an IPv4 address leaves only digits. An IPv6 address keeps its
            // colons, so parseLong fails and the random fallback is used.
            return Long.parseLong(hostAddress.replace(".",""));
    	}catch (Exception ex) {
    		LOGGER.log(Level.SEVERE, "Exception occurred while getting and formatting the ip address :: {0}", ex.getMessage());
    	}
    	// The fallback is a random value from 0 up to 99999, exclusive.
    	return new SecureRandom().nextInt(100000);
    	
    }
    private static long getCounter() {
        // Counts 1, 2, … 99998 and then wraps to 0, because 99999 % 99999 is 0. updateAndGet keeps
        // each step atomic across threads.
        return COUNTER.updateAndGet(current -> (current + 1) % 99999L);
    }
	public static AgentTaskMessage deserializeTaskMessage(String serializedJsonString) throws ZRAgentException {
		AgentTaskMessage agentTaskMessage;
		try {
			AgentTaskUtil.stringValidate(serializedJsonString);
			// Any validation or parse failure is rethrown as ERROR_DURING_DESERIALIZATION, with
			// the input string attached.
			agentTaskMessage = new AgentTaskMessage(new JSONObject(serializedJsonString));
		}catch(Exception e) {
			throw new ZRAgentException(ERROR_DURING_DESERIALIZATION, new Object[]{ serializedJsonString }, e);
		}
		return agentTaskMessage;
	}
	
	public static Hashtable<?, ?> getAsDMSMessage(AgentTask agentTask) {
		
		HashMap<String, String> reqParam = new HashMap<>();
		// Only system tasks add extra request parameters, and the cast expects every SYSTEM_TASK
		// task to be an AgentSystemTask.
		if (AgentTask.TaskCategory.SYSTEM_TASK.equals(agentTask.getTaskCategory())) {
			Map<String, String> paramMap = ((AgentSystemTask) agentTask).getSystemTaskParams();
			if (paramMap != null && !paramMap.isEmpty()) {
				reqParam.putAll(paramMap);
			}
		}
		
		// Put after the system parameters, so a system parameter named MSG is replaced by the
		// serialized message.
		reqParam.put("MSG", agentTask.getTaskMessage().toString());
		
		return formWMSHashtable(agentTask.getRequestType(), String.valueOf(agentTask.getAgentId()), reqParam);
	}
	
	private static Hashtable<?, ?> formWMSHashtable(String requestType, String requestID, Map<String, String> reqParam) {
		JSONObject jsonToSend = new JSONObject();
		try {
			// REQUEST_TYPE and AGENT_REQUEST_ID are set first, so a request parameter with either
			// key overwrites them.
			JSONObject jsonObj = new JSONObject().put("REQUEST_TYPE", requestType).put("AGENT_REQUEST_ID", requestID);

			if (reqParam != null && !reqParam.isEmpty()) {
				for (Map.Entry<String, String> entry : reqParam.entrySet()) {
					jsonObj.put(entry.getKey(), entry.getValue());
				}
			}
			// A JSONException is only logged, leaving "content" as whatever was built so far,
			// possibly "{}".
			jsonToSend.put("RequestList", new JSONArray().put(0, jsonObj));
		} catch (JSONException ex) {
			LOGGER.log(Level.SEVERE, "Exception occurred while forming the hashtable :: {0}", ex.getMessage());
		}
		Hashtable<String, String> dataTable1 = new Hashtable<>();
		dataTable1.put("content", jsonToSend.toString());
		return dataTable1;
	}
	
	public static AgentTask getAgentTaskFromHashTable(Hashtable<?, ?> info) throws JSONException {
		// Reads content, then RequestList[0].MSG. A missing key throws JSONException to the
		// caller, and a missing content entry throws NullPointerException.
		AgentTaskMessage taskMsg = deserializeTaskMessage(new JSONObject(info.get("content").toString()).getJSONArray("RequestList").getJSONObject(0).get("MSG").toString());
		return AgentTaskFactory.getAgentTask(taskMsg);
	}
	
	public final long getTaskId() {
		try {
			// Reads key "I" and returns 0 when that key is absent or not a number.
			return jsonObject.getLong("I");
		}catch(JSONException ex) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting the task id :: {0}", ex.getMessage());
		}
		return 0;
	}
	
	public final String getTaskType() {
		try {
			// Key "T" holds the class name that AgentTaskFactory loads; null is returned when it
			// is absent.
			return jsonObject.getString("T");
		}catch(JSONException ex) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting the task type :: {0}", ex.getMessage());
		}
		return null;
	}
	
	public final JSONObject getAgentTaskMessageJSONObject() {
		// Returns the live object, so a caller's changes alter this message.
		return jsonObject;
	}
	
	public final void setParam(String key,String value) {
		try {
			jsonObject.put(key, value);
		}catch(JSONException ex) {
			LOGGER.log(Level.SEVERE, "Exception occurred while setting the param :: {0}", ex.getMessage());
		}
	}
	
	public final String getParam(String key) {
		AgentTaskUtil.stringValidate(key);
		try {
			// String.valueOf turns a JSON null into the text "null", while a missing key is logged
			// and returns null.
			return String.valueOf(jsonObject.get(key));
		}catch(JSONException ex) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting the param :: {0}", ex.getMessage());
		}
		return null;
	}
	
	public final boolean getBooleanParam(String key,boolean defaultValue) {
		AgentTaskUtil.stringValidate(key);
		// optBoolean also accepts the strings "true" and "false" and returns the default for
		// anything else.
		return jsonObject.optBoolean(key,defaultValue);
	}
	
	public final String getParam(String key, String defaultVal) {
		AgentTaskUtil.stringValidate(key);
		return jsonObject.optString(key, defaultVal);
	}
	
	public final Map<String,String> getMap(String key) {
		Map<String,String> toReturn = new HashMap<>();
		AgentTaskUtil.stringValidate(key);
		try {
			JSONObject mapObject = jsonObject.getJSONObject(key);
			Iterator<?> mapIterator = mapObject.keys();
			while(mapIterator.hasNext()) {
				String mapKey = String.valueOf(mapIterator.next());
				// A failure partway through is logged, and the entries copied so far are still
				// returned.
				toReturn.put(mapKey, mapObject.getString(mapKey));
			}
		}catch(JSONException ex) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting the map :: {0}", ex.getMessage());
		}
		return toReturn;
	}
	
	public final List<String> getList(String key){
		AgentTaskUtil.stringValidate(key);
		List<String> toReturn = new ArrayList<>();
		try {
			JSONArray jsonArray = jsonObject.getJSONArray(key);
			for(int i=0;i<jsonArray.length();i++) {
				// A failure partway through is logged, and the items read so far are still
				// returned.
				toReturn.add(jsonArray.getString(i));
			}
		}catch(JSONException ex) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting the list :: {0}", ex.getMessage());
		}
		return toReturn;
	}
	
	public final void setJSONObject(String key,JSONObject jsonObject) {
		AgentTaskUtil.stringValidate(key);
		try {
			this.jsonObject.put(key, jsonObject);
		}catch(JSONException ex) {
			LOGGER.log(Level.SEVERE, "Exception occurred while setting the json object :: {0}", ex.getMessage());
		}
	}
	
	public final JSONObject getJsonObject(String key) {
	    try {
	        return jsonObject.getJSONObject(key);
	    } catch(JSONException ex) {
	        LOGGER.log(Level.SEVERE, "Exception occurred while getting the json object :: {0}", ex.getMessage());
	    }
	    // Returns null when the key is missing or does not hold an object.
	    return null;
	}
	
	public final void setMap(String key, Map<String,String> map) {
		// The map is validated before setJSONObject checks the key.
		AgentTaskUtil.mapValidate(map);
		setJSONObject(key,new JSONObject(map));
	}
	
	public final void setList(String key,List<String> list) {
		AgentTaskUtil.listValidate(list);
		setJSONArray(key, new JSONArray(list));
	}
	
	public final void setJSONArray(String key,JSONArray jsonArray) {
		AgentTaskUtil.stringValidate(key);
		try {
			jsonObject.put(key, jsonArray);
		}catch(JSONException ex) {
			LOGGER.log(Level.SEVERE, "Exception occurred while setting the json array :: {0}", ex.getMessage());
		}
	}
	
	@Override
	public String toString() {
		return getAgentTaskMessageJSONObject().toString();
	}
}
