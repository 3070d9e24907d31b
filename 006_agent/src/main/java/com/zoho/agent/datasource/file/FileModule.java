/*
 * Wraps a JSON object that describes one file module and reads its fields on demand: the OBJID,
 * the target reports table, the file path, the fetch limit and the import type.
 * getFileImportParams turns the same object into the parameter map for an import. It copies every
 * ZOHO_-prefixed key and then maps three plain settings onto ZOHO_ names.
 */
package com.zoho.agent.datasource.file;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class FileModule {
	
	private static final Logger LOGGER = Logger.getLogger(FileModule.class.getName());
	
	private static final String ZOHO = "ZOHO_";
	
	/**
	 * This is the same object that getJsonObject returns, so edits through either are shared.
	 */
	public JSONObject jsonObject;
	public enum ModuleType
	{
		CSV;
	}
	
	public FileModule(JSONObject jsonObject)
	{
		this.jsonObject = jsonObject;
	}
	
	/**
	 * MODTYPE is written into the caller's params object, and that object then becomes the
	 * module's state.
	 */
	public FileModule(ModuleType moduleType,JSONObject params) throws Exception
	{
		params.put("MODTYPE", moduleType);
		this.jsonObject = params;
	}
	
	public Long getModuleId() throws Exception {
		return jsonObject.getLong("OBJID");
	}
	
	/**
	 * A missing key is logged and gives null.
	 */
	public String getTableNameInReports() {
		try {
			return jsonObject.getString("REPORTSTABLENAME");
		}
		catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "Error occurred while fetching the reports table name", e);
		}
		return null;
	}
	
	public String getFilePath() {
		try {
			return jsonObject.getString("FILEPATH");
		}
		catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "Error occurred while fetching the filepath", e);
		}
		return null;
	}
	
	/**
	 * The limit is stored as a string. A missing key is logged and gives 0, but a non-numeric
	 * string throws NumberFormatException, which is not caught here.
	 */
	public int getMaxFetchSize() {
		try {
			return Integer.parseInt(jsonObject.getString("MAXFETCHLIMIT"));
		}
		catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "Error occurred while fetching the max fetch limit", e);
		}
		return 0;
	}
	
	public JSONObject getJsonObject()
	{
		return this.jsonObject;
	}
	
	public Map<String, String> getFileImportParams() throws Exception {
		
		Map<String, String> importParams = new HashMap<>();
		
		// Every ZOHO_-prefixed key is passed through as an import parameter
		Iterator<String> it = this.jsonObject.keys();
		while (it.hasNext()) {
			String key = it.next();
			String value = this.jsonObject.optString(key);
			if(value != null)
			{
				if(key.startsWith(ZOHO))
				{
					importParams.put(key, value);
				}
			}
		}
		// The mapped settings are applied after the prefix pass, so they overwrite any ZOHO_ key
		// of the same name. An empty MATCHINGCOLS is skipped, which leaves a copied
		// ZOHO_MATCHING_COLUMNS in place.
		if(jsonObject.has("MATCHINGCOLS") && jsonObject.get("MATCHINGCOLS") != null && !"".equals(jsonObject.get("MATCHINGCOLS")))
		{
			importParams.put("ZOHO_MATCHING_COLUMNS",jsonObject.getString("MATCHINGCOLS"));
		}
		
		if(jsonObject.has("CANADDNEWCOLUMN") && jsonObject.get("CANADDNEWCOLUMN") != null)
		{
			importParams.put("ZOHO_LOCAL_CANADDNEWCOLUMN",jsonObject.getString("CANADDNEWCOLUMN"));
		}
		
		if(jsonObject.has("FIRSTROWISFIELDS") && jsonObject.get("FIRSTROWISFIELDS") != null)
		{
			importParams.put("ZOHO_LOCAL_FIRSTROWISFIELDS",jsonObject.getString("FIRSTROWISFIELDS"));
		}
		return  importParams;
	}

	/**
	 * getString throws if ZOHO_IMPORT_TYPE is absent.
	 */
	public String getImportType() throws Exception {
		return jsonObject.getString("ZOHO_IMPORT_TYPE");
	}
	
	

}
