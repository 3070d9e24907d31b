/*
 * Splits one JSON file into normalized tables with the ZJSON normalizer and exports a chosen table
 * to a CSV file. The constructor only stores the path and limits. initializeJSONNormParser must
 * run next: it builds the normalizer, its metadata and the data fetcher that getNormTablesList and
 * parseSingleTableAndGetCSVFilePath read. Failures are logged and rethrown as ZFileParserException
 * with JSON_PARSER_FAILED, except the missing-table case, which keeps its own code.
 */
package com.zoho.fileparser.json.normalized;

import com.zoho.fileparser.exception.ZFileParserErrorCodes;
import com.zoho.fileparser.exception.ZFileParserException;
import com.zoho.jsonparser.ZJSONManager;
import com.zoho.jsonparser.fetcher.ZJSONDataFetcher;
import com.zoho.jsonparser.json.components.ZJSONMetaData;
import com.zoho.jsonparser.json.components.ZJSONNormalizer;
import com.zoho.jsonparser.json.components.ZJSONTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * File Parsing utilities for JSON normalized parser.
 * </p>
 */
public class JsonNormalizedParser {
    private static final Logger LOGGER = Logger.getLogger(JsonNormalizedParser.class.getName());
    String jsonFilePath;
    long docProcessingCount;
    long docProcessingSize;
    long docProcessingLimit;
    ZJSONNormalizer jsonNormalizer;
    ZJSONMetaData jsonMetaData;
    ZJSONDataFetcher jsonDataFetcher;

    /**
     * <p>
     * Creates an instance of {@link JsonNormalizedParser} with given parameters.
     * </p>
     *
     * @param jsonFilePath       Path of the JSON File to be parsed
     * @param docProcessingCount Document count to be considered while normalized the objects
     * @param docProcessingSize  document size need to consider while normalized parsing
     * @param docProcessingLimit Number of objects associated to respective normalized tables, -1 for no limit
     */
    public JsonNormalizedParser(String jsonFilePath, long docProcessingCount, long docProcessingSize, long docProcessingLimit) {
        this.jsonFilePath = jsonFilePath;
        this.docProcessingCount = docProcessingCount;
        this.docProcessingSize = docProcessingSize;
        this.docProcessingLimit = docProcessingLimit;
    }

    /**
     * Strips only the last extension: "orders.v2.json" gives "orders.v2", a name with no dot is
     * kept whole, and ".json" gives an empty string.
     */
    private String getJsonNameFromFile(String filePath) {
        File fileObj = new File(filePath);
        String fileNameExt = fileObj.getName();
        return fileNameExt.lastIndexOf(".") == -1 ? fileNameExt : fileNameExt.substring(0, fileNameExt.lastIndexOf("."));
    }

    /**
     * <p>
     * Initializes the parser with the given objects
     * </p>
     * @throws ZFileParserException in case of any failure while initializing the parser
     */
    public void initializeJSONNormParser() {
        try {
            // The base file name becomes the normalizer's JSON name; docProcessingCount goes to
            // the normalizer and docProcessingSize to its metadata.
            jsonNormalizer = ZJSONManager.getJSONNormalizer(jsonFilePath, getJsonNameFromFile(jsonFilePath), docProcessingCount);
            jsonMetaData = jsonNormalizer.getMetaData(docProcessingSize);
            jsonDataFetcher = jsonNormalizer.getJSONDataFetcher(jsonMetaData, jsonFilePath);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failure while initializing the parser for JSON file", e);
            throw new ZFileParserException(ZFileParserErrorCodes.JSON_PARSER_FAILED, null, e, e.getMessage());
        }
    }

    public ArrayList<String> getNormTablesList() {
        // Returns a fresh list, so callers can change it without touching the metadata's table
        // list.
        return new ArrayList<String>(jsonMetaData.getTablesList());
    }

    public String parseSingleTableAndGetCSVFilePath(String tableName) {
        try {

            checkIfTableExistsInNormListAndThrowException(tableName);
            ZJSONTable jsonTable = jsonMetaData.getTable(tableName);
            // The temp file is placed in the JSON file's own directory and named from the base
            // name and table, for example "orders_items_" plus a generated part and ".csv".
            // createTempFile rejects a prefix shorter than three characters, which ends in the
            // generic failure below.
            String csvFilePath = File.createTempFile(getJsonNameFromFile(jsonFilePath) + "_" + tableName + "_", ".csv", new File(jsonFilePath).getAbsoluteFile().getParentFile()).getAbsolutePath();
            OutputStreamWriter os = new OutputStreamWriter(new FileOutputStream(csvFilePath,true), StandardCharsets.UTF_8);


            jsonDataFetcher.addTableToFetch(tableName, jsonTable.getColumnsList(), os);
            // A limit of -1 skips setLimit, leaving the fetcher's own default in place.
            if (docProcessingLimit != -1) {
                jsonDataFetcher.setLimit(docProcessingLimit);
            }
            jsonDataFetcher.execute();
            return csvFilePath;
        } catch (ZFileParserException fe) {
            // Rethrown unwrapped, so the table-not-found code reaches the caller instead of
            // becoming JSON_PARSER_FAILED.
            throw fe;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failure while parsing the JSON file", e);
            throw new ZFileParserException(ZFileParserErrorCodes.JSON_PARSER_FAILED, null, e, e.getMessage());
        }
    }

    private void checkIfTableExistsInNormListAndThrowException(String tableName){
        if (!jsonMetaData.getTablesList().contains(tableName)) {
            StringBuffer sb = new StringBuffer();
            // Builds a comma-separated list of known tables for the log message only; it keeps a
            // trailing ", ".
            jsonMetaData.getTablesList().forEach(value -> sb.append(value).append(", "));
            LOGGER.log(Level.SEVERE, "Table name :: {0} is not present in the normalised table list :: {1} ", new Object[]{tableName, String.valueOf(sb)});
            throw new ZFileParserException(ZFileParserErrorCodes.JSONPARSED_TABLE_NOTFOUND);
        }
    }
}
