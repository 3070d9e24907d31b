package com.zoho.jsonparser.json.components;

import com.zoho.jsonparser.json.adapter.JSONOrderedObject;

import java.io.Serializable;
import java.util.Set;

/**
 * This class serves to handle the MetaData
 */
public abstract class ZJSONMetaData implements Serializable
{
    /** To get the ZJSONMetaData instance */
    public static ZJSONMetaData getInstance(JSONOrderedObject metaJSONObject)
    {
        // Construction is handed to MetaData.getZJSONMetaData, so callers only ever hold this
        // abstract type. toString below depends on getMetaJSONObject, so an implementation that
        // returns null from it makes toString throw.
        return MetaData.getZJSONMetaData( metaJSONObject );
    }
    /**
     * To get list of tables presented in the normalized json
     */
    public abstract Set<String> getTablesList ();
    /**
     * To get table details for the particular table name
     */
    public abstract ZJSONTable getTable ( String tableName );
    /**
     * To update a table with the updated table
     */
    public abstract void updateTable ( ZJSONTable table );
    /**
     * To check whether a table is present in Meta Data or not
     */
    public abstract boolean containsTable ( String tableName );
    /**
     * To get parent table name
     */
    public abstract String getParentTableName ();
    /**
     * To get meta json object
     */
    public abstract JSONOrderedObject getMetaJSONObject ();
    /**
     * To set meta json object
     */
    public abstract void setMetaJSONObject ( JSONOrderedObject metaData );
    /**
     * To convert ZJSONMetaData instance to string format
     */
    public String toString() { return getMetaJSONObject().toString(); }

}
