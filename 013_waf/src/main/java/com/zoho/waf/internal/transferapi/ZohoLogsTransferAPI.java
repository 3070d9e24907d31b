/*
 * Sends WAF org events to a log service through the static LogAPI.log call, under the log type
 * "event". A static initializer tries to set up the service and leaves logAPI null if that fails.
 * In that case doPush drops every event without error. Before sending, each event's data map is
 * converted recursively: keys are lowercased, nulls are dropped, maps and JSON objects become
 * ZLMap, collections and arrays become ZLList, booleans and the four numeric types are kept as
 * they are, and anything else becomes its toString form.
 */
package com.zoho.waf.internal.transferapi;

import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.json.ZLList;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.manager.agent.AgentConf;
import com.zoho.waf.core.event.WAFOrgEvent;
import com.zoho.waf.core.event.transfer.WAFOrgEventTransferAPI;
import com.zoho.waf.core.event.transfer.error.EventTransferErrorCode;
import com.zoho.waf.core.event.transfer.error.EventTransferException;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZohoLogsTransferAPI implements WAFOrgEventTransferAPI {
	private static final Logger LOGGER = Logger.getLogger(ZohoLogsTransferAPI.class.getName());
	public static final String NAME = "ZohoLogs";
	private static final String LOG_TYPE = "event";
	/**
	 * Used in doPush only as a flag that set-up succeeded; sending goes through the static
	 * LogAPI.log.
	 */
	private static LogAPI logAPI = null;

	static {
		try {
			// The result is unused; if this call throws, the LogAPI is not created and logAPI
			// stays null.
			AgentConf.globalConf.getServiceName();
			logAPI = new LogAPI();
		} 
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception occurred while initializing the LogAPI instance : {0}", e.getMessage());
		}
		catch (Throwable e) {
			LOGGER.log(Level.WARNING, "Exception occurred while initializing the servicename/LogAPI instance : {0}", e.getMessage());
		}
	}
	
	@Override
	public String getName() {
		return NAME;
	}
	
	@Override
	public void doPush(WAFOrgEvent event) throws EventTransferException {
		// When set-up failed, the event is dropped with no exception and no log entry.
		if(logAPI != null) {
			try {
				// Unchecked cast: if the data is not a Map, the ClassCastException is turned into
				// the EventTransferException below.
				Map<String, Object> eventObject = (Map<String, Object>) event.getData(FormatFactory.MAP).getOriginal();
				ZLMap eventDataMap = toZLMap(eventObject);
				LogAPI.log(LOG_TYPE, eventDataMap);
			} 
			catch (Exception e) {
				LOGGER.log(Level.INFO, "Unable to push event into zohologs", e);
				// Wraps any failure with EVENT_TRANSFER_FAILED and keeps the original as the
				// cause.
				throw new EventTransferException(EventTransferErrorCode.EVENT_TRANSFER_FAILED, e);
			}
		}
	}
	
	private static ZLMap toZLMap(Map<String, Object> eventObject) {
		ZLMap map = new ZLMap();
		for (Map.Entry<String, Object> entry : eventObject.entrySet()) {			
			// Keys that differ only in case, such as "UserId" and "userid", become the same key.
			String key = StringUtil.toLowerCase(entry.getKey());
			Object value = entry.getValue();
			// Null values are left out completely, not written as null.
			if(value == null) {
				continue;
			}
			if(value instanceof Map) { 
				map.put(key, toZLMap((Map<String, Object>) value));
				continue;
			}
			if(value instanceof JSONObject) {
				map.put(key, toZLMap(((JSONObject) value).toMap()));
				continue;
			}
			if(value instanceof Collection) {
				map.put(key, toZLList((Collection) value));
				continue;
			}
			// org.json JSONArray is not a Collection, so it needs its own branch.
			if(value instanceof JSONArray) {
				map.put(key, toZLList((JSONArray) value));
				continue;
			}
			if(value instanceof Boolean) {
				map.put(key, (Boolean)value);
				continue;
			}
			if(value instanceof Integer) {
				map.put(key, (Integer)value);
				continue;
			}
			if(value instanceof Long) {
				map.put(key, (Long)value);
				continue;
			}
			if(value instanceof Float) {
				map.put(key, (Float)value);
				continue;
			}
			if(value instanceof Double) {
				map.put(key, (Double)value);
				continue;
			}
			// Only reference arrays match; a primitive array such as int[] falls through to
			// toString.
			if(value instanceof Object[]) {
				map.put(key, toZLList((Object[]) value));
				continue;
			}
			// For example, a Short or a Character is stored as its string form.
			map.put(key, value.toString());
		}
		return map;
	}

	@SuppressWarnings("rawtypes")
	private static ZLList toZLList(Collection collection) {
		Iterator<Object> vIter = collection.iterator();
		// Created lazily, so an empty or all-null input returns null and the caller stores null
		// for that key.
		ZLList list = null;
		while(vIter.hasNext()) {
			Object value = vIter.next();
			if(value == null) {
				continue;
			}
			value = toZLData(value);
			if(list == null) {
				// The element class comes from the first non-null element after conversion; for
				// [null, 5L, 7L] that is Long, and the list holds 5 and 7.
				list = new ZLList(value.getClass());
			}
			list.add(value);
		}
		return list;
	}
	
	private static ZLList toZLList(JSONArray array) {
		Iterator<Object> vIter = array.iterator();
		ZLList list = null;
		while(vIter.hasNext()) {
			Object value = vIter.next();
			// JSON null entries are held as JSONObject.NULL, not Java null, so they pass this
			// check and become a string through toZLData.
			if(value == null) {
				continue;
			}
			value = toZLData(value);
			if(list == null) {
				list = new ZLList(value.getClass());
			}
			list.add(value);
		}
		return list;
	}

	private static ZLList toZLList(Object[] array) {
		ZLList list = null;
		for(int i=0; i<array.length; i++) {
			Object value = array[i];
			if(value != null) {
				value = toZLData(value);
				if(list == null) {
					list = new ZLList(value.getClass());
				}
				list.add(value);
			}
		}
		return list;
	}
	
	@SuppressWarnings("unchecked")
	private static Object toZLData(Object data) {
		if(data instanceof Map) {
			return toZLMap((Map<String, Object>)data);
		}
		if(data instanceof Collection) {
			return toZLList((Collection<Object>)data);
		}
		if(data instanceof JSONObject) {
			return toZLMap(((JSONObject)data).toMap());
		}
		if(data instanceof JSONArray) {
			return toZLList((JSONArray)data);
		}
		// ZLMap and ZLList pass through unchanged, so values that are already converted are not
		// turned into strings; there is no Object[] branch here, so a nested array becomes its
		// toString form.
		if(data instanceof Boolean || data instanceof Integer || data instanceof Long || data instanceof Float || data instanceof Double || data instanceof String || data instanceof ZLMap || data instanceof ZLList) {
			return data;
		}
		return data.toString();
	}

}
