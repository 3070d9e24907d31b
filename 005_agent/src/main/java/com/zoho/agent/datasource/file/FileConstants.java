/*
 * Holds constants shared by the file data source code: the key under which AbstractFileTask stores
 * the data source JSON in a task message, and a table from import error names to message keys.
 */
package com.zoho.agent.datasource.file;

import java.util.HashMap;

public interface FileConstants {

    static final String FILEDATASOURCE = "FILEDATASOURCE";
    
    /**
     * Built as an anonymous HashMap subclass whose initializer fills the entries, so it is one
     * mutable instance shared by every user. Several names share one key: NON_STREAMABLE_JSON and
     * IMPORT_JSON_PARSER_FAIL both give the JSON parser key, and HTML failures reuse the Excel
     * one.
     */
    HashMap<String, String> FILE_IMPORT_ERROR_NAME_TO_KEY_MAP = new HashMap<String, String>() {{
        put("IMPORT_STATISTICAL_PARSER_FAIL", "zrpt.javaerr.import.statistical_parser_failed");
        put("IMPORT_EXCEL_PARSER_FAILED", "zrpt.javaerr.import.excel_parser_failed");
        put("IMPORT_EXCEL_OOXML_PARSER_FAILED", "zrpt.javaerr.import.excel_ooxml_parser_failed");
        put("JSON_FILE_SIZE_EXCEEDS", "zrpt.javaerr.import.json_filesize_exceeds");
        put("IMPORT_JSON_PARSER_FAIL", "zrpt.javaerr.import.json_parser_failed");
        put("IMPORT_XML_PARSER_FAIL", "zrpt.javaerr.import.xml_parser_failed");
        put("IMPORT_FILE_NUMBER_OF_FIELDS_EXCEEDS_SIZE", "zrpt.javaerr.import.number_of_fields_exceeds_size");
        put("IMPORT_FILE_EXCEEDS_LINES", "zrpt.javaerr.import.maximport");
        put("NON_STREAMABLE_JSON", "zrpt.javaerr.import.json_parser_failed");
        put("NON_STREAMABLE_JSON_DUE_TO_NEW_COLUMN", "zrpt.javaerr.import.json_parser_failed");
        put("IMPORT_HTML_PARSER_FAILED", "zrpt.javaerr.import.excel_parser_failed");
        put("JSONPARSED_TABLE_NOTFOUND", "zrpt.databasedataerr.js.parsedtable.notfound");
        put("FILE_NOT_FOUND", "zrpt.databasedata.connerr.file.not.found");
        put("UNABLE_TO_DETECT_FILETYPE","zrpt.javaerr.import.js.filetype.detect.error");
    }};

}
