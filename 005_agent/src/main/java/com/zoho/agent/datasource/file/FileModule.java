/*
 * Wraps one file source's JSON settings and reads typed values out of it. Every getter reads the
 * shared jsonObject directly, so changes made through getJsonObject, or to the object passed in,
 * show up in later calls. Most getters catch JSON errors, log them and fall back to null, false,
 * true or 0 depending on the field. getModuleId and getImportType instead let the error reach the
 * caller. getFileImportParams gathers the prefixed keys plus a few renamed flags into a flat
 * string map.
 */
package com.zoho.agent.datasource.file;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileModule {

    private static final Logger LOGGER = Logger.getLogger(FileModule.class.getName());
    private static final String ZOHO    = "ZOHO_";
    /**
     * Public, and it is the caller's object itself, because the constructors store the reference
     * they are given.
     */
    public JSONObject jsonObject;
    
    public enum ModuleType { CSV, JSON, XML, EXCEL, STATISTICAL, HTML,PARQUET,AVRO }
    
    public FileModule (JSONObject completeFileSourceJSON) {
        this.jsonObject = completeFileSourceJSON;
    }
    
    /**
     * Writes the enum into moduleData before keeping it, so the caller's object gains a MODTYPE
     * entry.
     */
    public FileModule (ModuleType moduleType , JSONObject moduleData) throws Exception {
        moduleData.put("MODTYPE", moduleType);
        this.jsonObject = moduleData;
    }
    
    public Long getModuleId() throws Exception {
        return this.jsonObject.getLong("OBJID");
    }

    public String getTableNameInReports() {
        try {
            return this.jsonObject.getString("REPORTSTABLENAME");
        } catch(JSONException e) {
            LOGGER.log(Level.SEVERE, "Error occurred while fetching the reports table name", e);
            return null;
        }
    }

    public String getFilePath() {
        try {
            return this.jsonObject.getString("FILEPATH");
        } catch(JSONException e) {
            LOGGER.log(Level.SEVERE, "Error occurred while fetching the filepath", e);
            return null;
        }
    }

    public String getLocalFileType() {
        try {
            return this.jsonObject.getString("FILETYPE");
        }
        catch(JSONException e)
        {
        	LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting FileType ::: ",e.getMessage());
        	return null;
        }
    }
    
    /**
     * The limit is read as a string and parsed, so "500" gives 500; a missing key is logged and
     * gives 0.
     */
    public int getMaxFetchSize() {
        try {
            return Integer.parseInt(this.jsonObject.getString("MAXFETCHLIMIT"));
        } catch(JSONException e) {
            LOGGER.log(Level.SEVERE, "Error occurred while fetching the max fetch limit", e);
            return 0;
        }
    }

    public JSONObject getJsonObject() {
        return this.jsonObject;
    }

    /**
     * Copies every entry whose key starts with the ZOHO prefix, then adds three settings under
     * renamed keys. A renamed key overwrites a copied entry of the same name because it is put
     * later.
     */
    public Map<String, String> getFileImportParams() throws Exception {
        Map<String, String> importParams = new HashMap<>();

        for (Iterator<String> iterator = this.jsonObject.keys(); iterator.hasNext();) {
            String key = iterator.next();
            String value = this.jsonObject.optString(key);

            if(value!=null && key.startsWith(ZOHO))
                importParams.put(key, value);
        }
        
        // has is checked first so that get is never called on a missing key. An empty MATCHINGCOLS
        // string is left out, while the two flags below are copied even when empty.
        if(this.jsonObject.has("MATCHINGCOLS") && this.jsonObject.get("MATCHINGCOLS") != null && !"".equals(this.jsonObject.get("MATCHINGCOLS")))
        importParams.put("ZOHO_MATCHING_COLUMNS", this.jsonObject.getString("MATCHINGCOLS"));
        
        
        if(this.jsonObject.has("CANADDNEWCOLUMN") && this.jsonObject.get("CANADDNEWCOLUMN") != null)
            importParams.put("ZOHO_LOCAL_CANADDNEWCOLUMN", this.jsonObject.getString("CANADDNEWCOLUMN"));
        
        if(this.jsonObject.has("FIRSTROWISFIELDS") && this.jsonObject.get("FIRSTROWISFIELDS") != null)
        {
            importParams.put("ZOHO_LOCAL_FIRSTROWISFIELDS", this.jsonObject.getString("FIRSTROWISFIELDS"));
        }
        
        return importParams;
    }
    
    public String getImportType () throws Exception
    {
        return this.jsonObject.getString("ZOHO_IMPORT_TYPE");
    }
    
    /**
     * An absent key means false, while a value that cannot be read as a boolean is logged and
     * gives null, so callers must handle three outcomes.
     */
    public Boolean getRetainColumns()
    {
        try
        {
            if(this.jsonObject.has("RETAIN_COLNAMES"))
            {
                return this.jsonObject.getBoolean("RETAIN_COLNAMES");
            }
            else
                return false;
        }
        catch(JSONException je)
        {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting RetainColumns ::: ",je.getMessage());
        }
        return null;
    }

	public String getSelectedSheetName() {
		try {
			if(!this.jsonObject.has("SHEETNAME"))
				return null;
			return this.jsonObject.getString("SHEETNAME");
		} catch (JSONException je) {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting RetainColumns ::: ", je.getMessage());
		}
		return null;
	}

	/**
	 * Hidden rows default to shown: true is returned when the key is absent and also after a read
	 * error.
	 */
	public Boolean getHiddenRows() {
		try {
			if (jsonObject.has("SHOWHIDDENROWS")) {
				return jsonObject.getBoolean("SHOWHIDDENROWS");
			}
		} catch (JSONException je) {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting hidden rows check ::: ", je.getMessage());
		}
		return true;
	}

	/**
	 * Same defaults as getHiddenRows, for the SHOWHIDDENCOLS key.
	 */
	public Boolean getHiddenCols() {
		try {
			if (jsonObject.has("SHOWHIDDENCOLS")) {
				return jsonObject.getBoolean("SHOWHIDDENCOLS");
			}
		} catch (JSONException je) {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting hidden columns check ::: ", je.getMessage());
		}
		return true;
	}

	/**
	 * Returns null both when ALLOWEDNODES is absent and when any entry fails to read, but an empty
	 * list for an empty array. Entries keep the array's order.
	 */
	public ArrayList<String> getAllowedNodes(){
		try {
			if(!jsonObject.has("ALLOWEDNODES")) return null;
			ArrayList<String> allowedNodes = new ArrayList<>();
			JSONArray arrayNodes = jsonObject.getJSONArray("ALLOWEDNODES");
			for(int i=0;i<arrayNodes.length();i++){
				allowedNodes.add(arrayNodes.getString(i));
			}
			return allowedNodes;
		}catch(Exception je) {
			LOGGER.log(Level.SEVERE,"Error Occurred while getting Allowed nodes ::: ",je.getMessage());
		}
		return null;
	}

	/**
	 * Copies each NODEDISPMAP member as a string into a new map. An absent key or any read failure
	 * gives null, and an empty object gives an empty map.
	 */
	public Map<String, String> getNodeDispMap(){
		try{
			if(!jsonObject.has("NODEDISPMAP")) return null;
			HashMap<String,String> nodeMap = new HashMap<String,String>();
			JSONObject nodesObj = jsonObject.getJSONObject("NODEDISPMAP");
			Iterator<String> keys = nodesObj.keys();
			while (keys.hasNext()){
				String key = keys.next();
				nodeMap.put(key,nodesObj.getString(key));
			}
			return nodeMap;
		}catch(Exception je){
			LOGGER.log(Level.SEVERE,"Error Occurred while getting NodeDisplayMap ::: ",je.getMessage());
		}
		return null;
	}
}
