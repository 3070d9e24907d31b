/*
 * Declares the parser's fixed error codes as shared constants, numbered 200001 to 200018, each
 * mapped to HTTP status 400. Interface fields are implicitly public, static and final, so each
 * constant is built once, when the interface is first initialised. Its constructor registers it in
 * ZFileParserErrorCode's static lookup maps, keyed by the numeric code. A repeated number only
 * logs an INFO message and does not fail, so a new entry needs a fresh number.
 */
package com.zoho.fileparser.exception;

public interface ZFileParserErrorCodes {
    /**
     * Constants from here through the HTML entry use the three-argument constructor, so their
     * message key is the empty string and localizeValues is false.
     */
    ZFileParserErrorCode STATISTICAL_PARSER_FAILED = new ZFileParserErrorCode(200001, "IMPORT_STATISTICAL_PARSER_FAIL", 400); // File Parser Exceptions
    ZFileParserErrorCode EXCEL_PARSER_FAILED = new ZFileParserErrorCode(200002, "IMPORT_EXCEL_PARSER_FAILED", 400);
    ZFileParserErrorCode EXCEL_OOXML_PARSER_FAILED = new ZFileParserErrorCode(200003, "IMPORT_EXCEL_OOXML_PARSER_FAILED", 400);
    ZFileParserErrorCode JSON_FILE_SIZE_EXCEEDS = new ZFileParserErrorCode(200004, "JSON_FILE_SIZE_EXCEEDS", 400);
    ZFileParserErrorCode JSON_PARSER_FAILED = new ZFileParserErrorCode(200005, "IMPORT_JSON_PARSER_FAIL", 400);
    ZFileParserErrorCode XML_PARSER_FAILED = new ZFileParserErrorCode(200006, "IMPORT_XML_PARSER_FAIL", 400);
    ZFileParserErrorCode NUMBER_OF_FIELDS_EXCEEDS_SIZE = new ZFileParserErrorCode(200007, "IMPORT_FILE_NUMBER_OF_FIELDS_EXCEEDS_SIZE", 400);
    ZFileParserErrorCode FILE_EXCEEDS_IMPORT_LINES = new ZFileParserErrorCode(200008, "IMPORT_FILE_EXCEEDS_LINES", 400);
    ZFileParserErrorCode NON_STREAMABLE_JSON = new ZFileParserErrorCode(200009, "NON_STREAMABLE_JSON", 400);
    ZFileParserErrorCode NON_STREAMABLE_JSON_DUE_TO_NEW_COLUMN = new ZFileParserErrorCode(200010, "NON_STREAMABLE_JSON_DUE_TO_NEW_COLUMN", 400);
    ZFileParserErrorCode HTML_PARSER_FAILED = new ZFileParserErrorCode(200011, "IMPORT_HTML_PARSER_FAILED", 400);
    ZFileParserErrorCode JSONPARSED_TABLE_NOTFOUND = new ZFileParserErrorCode(200012, "JSONPARSED_TABLE_NOTFOUND", 400);
    ZFileParserErrorCode FILE_NOT_FOUND = new ZFileParserErrorCode(200013, "FILE_NOT_FOUND", 400);
    ZFileParserErrorCode UNABLE_TO_DETECT_FILETYPE = new ZFileParserErrorCode(200014, "UNABLE_TO_DETECT_FILETYPE", 400);
    /**
     * These last four carry an explicit message key; localizeValues still defaults to false.
     */
    ZFileParserErrorCode PARQUET_PARSER_FAILED = new ZFileParserErrorCode(200015, "IMPORT_PARQUET_PARSER_FAIL", "zrpt.javaerr.import.parquet_parser_failed", 400);
    ZFileParserErrorCode PARQUET_COLUMN_NOT_FOUND = new ZFileParserErrorCode(200016, "PARQUET_COLUMN_NOT_FOUND", "zrpt.javaerr.import.parquet_no_column_found", 400);
    ZFileParserErrorCode AVRO_PARSER_FAILED = new ZFileParserErrorCode(200017, "IMPORT_AVRO_PARSER_FAIL", "zrpt.javaerr.import.avro_parser_failed", 400);
    ZFileParserErrorCode INVALID_AVRO_FILE = new ZFileParserErrorCode(200018, "INVALID_AVRO_FILE", "zrpt.javaerr.import.invalid_avro_file", 400);
}
