/*
 * Wraps one JSON object that holds a connection id, a SQL credential, a reports credential and a
 * module array. Every getter builds new DBModule or credential objects from that JSON on each
 * call, and setDbModules replaces the whole module array.
 */
package com.zoho.agent.datasource.sql;

import com.zoho.agent.datasource.credential.ZRCredential;
import com.zoho.agent.datasource.sql.credential.SQLCredential;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBDataSource {
	private static final Logger LOGGER = Logger.getLogger(DBDataSource.class.getName());
	private JSONObject dbSourceObject = new JSONObject();

	public DBDataSource(JSONObject dbSourceObject) {
		// Keeps the caller's object itself, so changes made through this wrapper and changes made
		// by the caller are visible to each other.
		this.dbSourceObject = dbSourceObject;
	}
	
	public DBDataSource (Long connectionId, SQLCredential sqlCredential, ZRCredential zrCredential) throws Exception {
		// Each credential map is copied into a new JSONObject. No module array is set, so
		// getDbModules throws JSONException until setDbModules is called.
		this.dbSourceObject.put(DBConstants.CONNECTIONID, connectionId)
						   .put(DBConstants.SQL_CREDENTIAL, new JSONObject(sqlCredential.getMap()))
						   .put(DBConstants.ZR_CREDENTIAL, new JSONObject(zrCredential.getMap()));
	}

	public List<DBModule> getDbModules() throws Exception {
		ArrayList<DBModule> dbModules = new ArrayList<>();
		JSONArray dbModuleArray = dbSourceObject.getJSONArray("dbmodules");
		for (int i=0 ; i < dbModuleArray.length() ; i++ ) {
			DBModule dbModule = new DBModule(dbModuleArray.getJSONObject(i));
			dbModules.add(dbModule);
		}
		return dbModules;
	}

	public void setDbModules(List<DBModule> dbModules) throws Exception {
		JSONArray dbModuleArray = new JSONArray();
		// Rebuilds the array from scratch and overwrites any existing one, so an empty list stores
		// an empty array.
		dbModules.forEach((dbModule) -> {
			dbModuleArray.put(dbModule.getJsonObject());
		});
		this.dbSourceObject.put("dbmodules", dbModuleArray);
	}

	public Long getConnectionId() throws Exception {
		return dbSourceObject.getLong("CONNECTIONID");
	}

	public SQLCredential getSQLCredential() {
		try {
			// A failure is logged and returns null, in which case getDBType below throws
			// NullPointerException.
			return new SQLCredential(getMap(dbSourceObject.getJSONObject("SQL_CREDENTIAL")));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while getting sql credential.",e);
			return null;
		}
	}
	
	public ZRCredential getZRCredential() throws Exception {
		return new ZRCredential(getMap(dbSourceObject.getJSONObject("ZR_CREDENTIAL")));
	}

	public String getDBType() {
		return getSQLCredential().getDbtype();
	}

	/**
	 * Copies the entries one at a time. If getString throws JSONException, the loop stops and the
	 * map returns only the entries copied so far.
	 */
	private Map<String, String> getMap(JSONObject mapObject) {
		Map<String, String> toReturn = new HashMap<>();

		try {
			Iterator<String> mapIterator = mapObject.keys();
			while (mapIterator.hasNext()) {
				String mapKey = mapIterator.next();
				String mapValue = mapObject.getString(mapKey);
				toReturn.put(mapKey, mapValue);
			}
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "Error occurred while getting map for the sql credential.",e);
		}

		return toReturn;
	}
	
	public JSONObject getJSONObject() {
		return this.dbSourceObject;
	}
}
