package com.zoho.jsonparser.json.components.util;

/**
 * This interface serves to provide the constants that are used as keys during normalization.
 */
public interface ZJSONManagerConstants
{
    /**
     * To specify the map as "count"
     */
    public static final String COUNT = "count";
    /**
     * To specify the map as "column"
     */
    public static final String COLUMN = "column";
    /**
     * To specify the map as "outputFilePath"
     */
    public static final String OUTPUT_FILE = "outputFilePath";
    /**
     * To specify the map as "data"
     */
    public static final String DATA = "data";
    /**
     * To specify the map as "metaData"
     */
    public static final String METADATA = "metaData";
    /**
     * To specify the string as "_Idx"
     */
    public static final String INDEX_STRING = "_Idx";
    /**
     * To specify the string as "keysList"
     */
    public static final String KEYSLIST = "keysList";
    /**
     * To specify the map as "columns"
     */
    public static final String COLUMNS = "columns";
    /**
     * To specify the map as "primaryKey"
     */
    public static final String PRIMARY_KEY = "primaryKey";
    /**
     * To specify the map as "foreignKey"
     */
    public static final String FOREIGN_KEY = "foreignKey";
    /**
     * To specify the ZJSONMetaData as "keys"
     */
    public static final String KEYS = "keys";
    /**
     * To specify the ZJSONMetaData as "tables"
     */
    public static final String TABLES = "tables";
    /**
     * To specify the map as "inputFilePath"
     */
    public static final String INPUT_FILE = "inputFilePath";
    /**
     * To specify the map as "dataType"
     */
    public static final String DATATYPE = "dataType";
    /**
     * To specify the map as "isParentTable"
     */
    public static final String IS_PARENT_TABLE = "isParentTable";

}
