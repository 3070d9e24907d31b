/*
 * Wraps one module's JSON description and reads typed settings from it, such as its id, type,
 * table or custom query, schema and import options. getImportParams flattens the description into
 * a string map of import parameters. getSelectQuery and getSampleQuery either have an SQLSource
 * build SQL for the table or return the stored query text unchanged, depending on the module type.
 */
package com.zoho.agent.datasource.sql;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DBModule implements DBConstants {

	private static final Logger LOGGER = Logger.getLogger(DBModule.class.getName());

	private static final String ZOHO = "ZOHO_";
	public static enum ModuleType { TABLE, QUERY, PROCEDURE, JSONTABLE , JSONMULTITABLE };
	public JSONObject jsonObject;
	
	public DBModule(JSONObject info) {
		jsonObject = info;
	}

	/**
	 * Writes MODTYPE into the caller's own object rather than a copy, so the caller sees the added
	 * key too.
	 */
	public DBModule(ModuleType modTyp, JSONObject modInfo) throws Exception {
		modInfo.put("MODTYPE", modTyp);
		jsonObject = modInfo;
	}

	public Long getModuleId() throws Exception {
		return jsonObject.getLong("OBJID");
	}

	public String getImportType() throws Exception {
		return jsonObject.getString("SCHEDULEIMPORTTYPE");
	}

	/**
	 * Copies every key that starts with the private prefix, then adds fixed keys; because those
	 * puts come later, a same-named key copied by the loop is replaced, for example by the
	 * SCHEDULEIMPORTTYPE value.
	 */
	public Map<String, String> getImportParams() throws Exception {
		Map<String, String> importParams = new HashMap<>();
		for (Iterator it = jsonObject.keys(); it.hasNext();) {
			String key = (String) it.next();
			String value = jsonObject.optString(key);
			if (value != null && key.startsWith(ZOHO)) {
				importParams.put(key, value);
			}
		}
		if(jsonObject.has("CANADDNEWCOLUMN") && jsonObject.get("CANADDNEWCOLUMN") !=null){
			importParams.put("ZOHO_LOCAL_CANADDNEWCOLUMN", jsonObject.getString("CANADDNEWCOLUMN"));
		}
		if(jsonObject.has("FIRSTROWISFIELDS") && jsonObject.get("FIRSTROWISFIELDS") !=null){
			importParams.put("ZOHO_LOCAL_FIRSTROWISFIELDS", jsonObject.getString("FIRSTROWISFIELDS"));
		}
		if(jsonObject.has("TABLECONFIG") && jsonObject.get("TABLECONFIG")!=null) {
			importParams.put("ZOHO_LOCAL_TABLE_CONFIG",jsonObject.getString("TABLECONFIG"));
		}
		// ONIMPERROR, DATEFORMAT and SCHEDULEIMPORTTYPE are required: org.json's getString throws
		// JSONException for an absent key, so a description without them fails here.
		importParams.put("ZOHO_ON_IMPORT_ERROR", jsonObject.getString("ONIMPERROR"));
		importParams.put("ZOHO_DATE_FORMAT", jsonObject.getString("DATEFORMAT"));
		importParams.put("ZOHO_IMPORT_TYPE", jsonObject.getString("SCHEDULEIMPORTTYPE"));

		// An empty MATCHINGCOLS string is treated like a missing one and adds no matching-columns
		// entry.
		if(jsonObject.has("MATCHINGCOLS")&& jsonObject.get("MATCHINGCOLS") !=null && !"".equals(jsonObject.get("MATCHINGCOLS"))) {
			importParams.put("ZOHO_MATCHING_COLUMNS", jsonObject.getString("MATCHINGCOLS"));
		}

		return importParams;

	}

	private String getTableNameOrCustomQuery() throws Exception {
		return jsonObject.getString("CLOUDSOURCETABLENAME");
	}

	/**
	 * @return Cloud Source Schema name, or null if not present
	 */
	public String getSchemaName() throws Exception {
		if (jsonObject.has("CLOUDSOURCESCHEMANAME")) {
			return jsonObject.getString("CLOUDSOURCESCHEMANAME");
		}
		return null;
	}

	/**
	 * Unlike the other getters this one logs a JSONException and returns null, so callers cannot
	 * tell a missing name from an unreadable one.
	 */
	public String getTableNameInReports() {
		try {
			if(jsonObject.has("REPORTSTABLENAME")) {
				return jsonObject.getString("REPORTSTABLENAME");
			}
			return null;
		}catch(JSONException ex) {
			LOGGER.log(Level.SEVERE, "Error occurred while getting table name from dbmodule", ex);
		}
		return null;
	}

	public String getQueryToExecute() throws Exception {
		if(jsonObject.has("QUERYTOEXECUTE")) {
			return jsonObject.getString("QUERYTOEXECUTE");
		}
		return null;
	}
	
	public JSONObject getMetaToBeFetched() throws Exception {
		if(jsonObject.has("METATOBEFETCHED")) {
			return jsonObject.getJSONObject("METATOBEFETCHED");
		}
		return null;
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException when MODTYPE is not one of the five constant
	 * names.
	 */
	public ModuleType getModuleType() throws Exception {
		return ModuleType.valueOf(jsonObject.getString("MODTYPE"));
	}

	/**
	 * @return SELECT query when sync type is Table or View. Or the custom query if query or stored procedure.
	 */
	public String getSelectQuery(SQLSource sql) throws Exception {
		// TABLE, JSONTABLE and JSONMULTITABLE have SQL built by the source from the stored name
		// and the schema, which may be null; for QUERY and PROCEDURE the CLOUDSOURCETABLENAME
		// value is itself the SQL and is returned as stored.
		ModuleType moduleType = getModuleType();
		if (!moduleType.equals(ModuleType.QUERY) && !moduleType.equals(ModuleType.PROCEDURE)) {
			return sql.getSelectQueryForTableName(getTableNameOrCustomQuery(), getSchemaName(), this);
		} else {
			return getTableNameOrCustomQuery();
		}
	}

	/**
	 * @return sample SELECT query when sync type is Table or View. Or the custom query if query or stored procedure.
	 */
	public String getSampleQuery(SQLSource sql) throws Exception {
		// Same split as getSelectQuery, so a QUERY module returns its full custom query here, not
		// a sample.
		ModuleType moduleType = getModuleType();
		if (!moduleType.equals(ModuleType.QUERY) && !moduleType.equals(ModuleType.PROCEDURE)) {
			return sql.getSampleSelectQueryForTableName(getTableNameOrCustomQuery(), getSchemaName(), this);
		} else {
			return getTableNameOrCustomQuery();
		}
	}

	public String getTableName() throws Exception {
		return getTableNameOrCustomQuery();
	}

	public JSONObject getJsonObject(){
		return jsonObject;
	}
	public String getSourceTableName() throws Exception{
		return jsonObject.getString("SOURCETABLENAME");
	}
}
