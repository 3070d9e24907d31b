/*
 * Wraps one module's JSON description and reads its fields for a SQL data source import. The
 * module type stored under MODTYPE decides how queries are produced. For QUERY modules, the
 * CLOUDSOURCETABLENAME value is itself the SQL text and is returned unchanged. Other types pass
 * the table name, the optional schema and this module to SQLSource, which builds the query.
 * getImportParams flattens ZOHO_-prefixed keys and a few fixed keys into a string map of import
 * settings.
 */
package com.zoho.agent.datasource.sql;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DBModule implements DBConstants
{
	private static final Logger LOGGER = Logger.getLogger(DBModule.class.getName());
    private static final String ZOHO="ZOHO_";

	/**
	 * getJsonObject returns this same reference, so edits made by callers show up in every getter
	 * here.
	 */
	public JSONObject jsonObject;

    public enum ModuleType
    {
		TABLE,
		QUERY,
		JSONTABLE,
		JSONMULTITABLE
    }

    public DBModule(JSONObject jsonObj)
    {
        jsonObject = jsonObj;
    }

    public DBModule(ModuleType type, JSONObject jsonObj) throws Exception
    {
		// Writes MODTYPE into the caller's own object, which the query builders later read back
		// through ModuleType.valueOf.
		jsonObj.put("MODTYPE", type);
        jsonObject = jsonObj;
    }
	
	public Long getModuleId() throws Exception
	{
        return jsonObject.getLong("OBJID");
    }

	public String getImportType() throws Exception 
	{
        return jsonObject.getString("SCHEDULEIMPORTTYPE");
	}
	
	public Map<String,String> getImportParams() throws Exception
	{
		Map<String,String> importAdvancedConfig = new HashMap<>();
		Iterator mapItr = jsonObject.keys();
            while(mapItr.hasNext())
            {
            	String key = (String)mapItr.next();
            	// Only keys starting with ZOHO_ are read and copied, so other entries in the JSON
            	// never reach the map.
            	String val = key.startsWith(ZOHO) ? jsonObject.getString(key) : null;
            	if(val!=null&&key.startsWith(ZOHO))
            	{
					importAdvancedConfig.put(key,val);
            	}
            }
            if(jsonObject.has("CANADDNEWCOLUMN") && jsonObject.get("CANADDNEWCOLUMN")!=null)
            {
            	importAdvancedConfig.put("ZOHO_LOCAL_CANADDNEWCOLUMN", jsonObject.getString("CANADDNEWCOLUMN"));
            }
			if(jsonObject.has("FIRSTROWISFIELDS") && jsonObject.get("FIRSTROWISFIELDS")!=null)
			{
				importAdvancedConfig.put("ZOHO_LOCAL_FIRSTROWISFIELDS", jsonObject.getString("FIRSTROWISFIELDS"));
			}
			if(jsonObject.has("TABLECONFIG") && jsonObject.get("TABLECONFIG")!=null)
			{
				importAdvancedConfig.put("ZOHO_LOCAL_TABLE_CONFIG", jsonObject.getString("TABLECONFIG"));
			}
            // These three keys are required, since getString throws JSONException when one is
            // missing. These puts come after the loop, so they overwrite any same-named ZOHO_ key
            // copied earlier. For example, a ZOHO_IMPORT_TYPE entry in the JSON is replaced by the
            // SCHEDULEIMPORTTYPE value.
            importAdvancedConfig.put("ZOHO_ON_IMPORT_ERROR", jsonObject.getString("ONIMPERROR"));
            importAdvancedConfig.put("ZOHO_DATE_FORMAT", jsonObject.getString("DATEFORMAT"));
            importAdvancedConfig.put("ZOHO_IMPORT_TYPE", jsonObject.getString("SCHEDULEIMPORTTYPE"));
            // An empty MATCHINGCOLS string is skipped, so ZOHO_MATCHING_COLUMNS is set only when
            // there is something to match on.
            if(jsonObject.has("MATCHINGCOLS") && jsonObject.get("MATCHINGCOLS")!= null && !"".equals(jsonObject.get("MATCHINGCOLS")))
			{
				importAdvancedConfig.put("ZOHO_MATCHING_COLUMNS", jsonObject.getString("MATCHINGCOLS"));
			}
			return importAdvancedConfig;
	}

	private String getTableNameOrCustomQuery() throws Exception
	{
        return jsonObject.getString("CLOUDSOURCETABLENAME");
    }

    public String getSchemaName() throws Exception
	{
    	if(jsonObject.has("CLOUDSOURCESCHEMANAME"))
    	{
    		return jsonObject.getString("CLOUDSOURCESCHEMANAME");
    	}
    	return null;
    }

	/**
	 * Never throws: returns null when the key is absent or when reading it fails, and a failure is
	 * logged.
	 */
	public String getTableNameInReports() {
		try {
			if(jsonObject.has("REPORTSTABLENAME"))
			{
				return jsonObject.getString("REPORTSTABLENAME");
			}
		}
		catch(JSONException ex) {
			LOGGER.log(Level.SEVERE,"Error occurred while getting table name from dbmodule",ex);
		}
		return null;
	}

	public String getQueryToExecute() throws Exception
	{
		if(jsonObject.has("QUERYTOEXECUTE"))
		{
			return jsonObject.getString("QUERYTOEXECUTE");
		}
		return null;
	}

	public JSONObject getMetaToBeFetched() throws Exception
	{
		if(jsonObject.has("METATOBEFETCHED"))
		{
			return jsonObject.getJSONObject("METATOBEFETCHED");
		}
		return null;
	}

    public String getSelectQuery(SQLSource dataSourceObj) throws Exception
	{
        // MODTYPE must name a ModuleType constant. A missing key throws JSONException, and an
        // unknown name makes valueOf throw IllegalArgumentException.
        if(ModuleType.valueOf(jsonObject.getString("MODTYPE")).equals(ModuleType.QUERY))
		{
            return getTableNameOrCustomQuery();
        }
        else
		{
			return dataSourceObj.getSelectQueryForTableName(getTableNameOrCustomQuery(), getSchemaName(), this);
        }
    }

    public String getSampleQuery(SQLSource dataSourceObj) throws Exception
	{
        if(ModuleType.valueOf(jsonObject.getString("MODTYPE")).equals(ModuleType.QUERY))
		{
            return getTableNameOrCustomQuery();
        }
        else
		{
			// Same branching as getSelectQuery, but delegates to the sample-query builder; QUERY
			// modules get their full custom query.
			return dataSourceObj.getSampleSelectQueryForTableName(getTableNameOrCustomQuery(), getSchemaName(), this);
        }
	}

    public String getTableName() throws Exception
	{
        return getTableNameOrCustomQuery();
    }

    public JSONObject getJsonObject()
	{
        return jsonObject;
    }

    public String getSourceTableName() throws Exception
	{
		return jsonObject.getString("SOURCETABLENAME");
    }
}
