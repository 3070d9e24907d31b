/*
 * Collects search hits from JSON responses into a temporary JSON array file, then turns that file
 * into CSV through the JSON normalizer. Each hit's source object gets the hit's id copied in as
 * "_id", and the documents are written comma-separated. The sample path writes one response in a
 * single call and then closes the streams. The full-index path is called once per batch: it opens
 * the array on the first document and closes it when docCount reaches totalDocCount, so
 * setTotalDocCount must be called first. Once the file is complete,
 * initializeJSONParserAndGetListOfTables builds the normalizer, metadata and fetcher that
 * writeCSVFileForSampleSingleTable then uses.
 */
package com.zoho.elasticsearch;

import com.zoho.elasticsearch.connection.ZAElasticSearchConnection;
import com.zoho.jsonparser.ZJSONManager;
import com.zoho.jsonparser.fetcher.ZJSONDataFetcher;
import com.zoho.jsonparser.json.adapter.JSONOrderedObject;
import com.zoho.jsonparser.json.components.ZJSONMetaData;
import com.zoho.jsonparser.json.components.ZJSONNormalizer;
import com.zoho.jsonparser.json.components.ZJSONTable;
import com.zoho.web.webimport.ZWebFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZAElasticSearchImport {

    private static final Logger LOGGER = Logger.getLogger(ZAElasticSearchImport.class.getName());
    JSONObject jsonResponse;
    String tableName;
    String filePath;
    File jsonTempFileObj;
    File outputFileObj;
    List<String> tablesListFromIndex;
    ZJSONNormalizer zaJsonNormalizer;
    ZJSONMetaData metaData;
    ZJSONDataFetcher zaJsonDataFetcher;
    ZJSONTable zaJsonTable;
    FileOutputStream jsonOutputStream;
    OutputStreamWriter jsonWriter;
    int batchCount;
    int totalDocCount;
    ZAElasticSearchConnection connectionObject;
    String tableToFetch;
    boolean isNeedsChildTable;
    int docCount = 0;
    Long jsonFileFlushCount;
    Long maxFileSize;
    JSONObject keys = new JSONObject();

    public ZAElasticSearchImport(ZAElasticSearchConnection connectionObject) {
        this.connectionObject = connectionObject;
    }

    public ZAElasticSearchImport(JSONObject jsonResponse, String tableName, String filePath, boolean isNeedsChildTable, Long jsonFileFlushCount, Long maxFileSize) throws IOException {
        this.jsonResponse = jsonResponse;
        this.tableName = tableName;
        this.filePath = filePath;
        this.tablesListFromIndex = new ArrayList<>();
        this.isNeedsChildTable = isNeedsChildTable;
        // The temp file name joins the table name, the current time and a counter from
        // ZWebFileUtil, and the file is created under filePath.
        jsonTempFileObj = ZWebFileUtil.createTempFile(tableName + "_" + System.currentTimeMillis() + "_" + ZWebFileUtil.getCounter(), ".json", filePath);
        this.jsonOutputStream = new FileOutputStream(jsonTempFileObj.getPath());
        // No charset is given, so the JSON text is encoded in the platform default charset.
        this.jsonWriter = new OutputStreamWriter(jsonOutputStream);
        this.docCount = 0;
        this.jsonFileFlushCount = jsonFileFlushCount;
        this.maxFileSize = maxFileSize;
    }

    public File getJsonTempFileObj() {
        return jsonTempFileObj;
    }

    public void setTotalDocCount(int totalDocCount) {
        this.totalDocCount = totalDocCount;
    }

    public int getSizeOfTablesList() {
        return tablesListFromIndex.size();
    }

    public List<String> getTablesListFromIndex() {
        return this.tablesListFromIndex;
    }

    public File getCSVOutputFileObj() {
        return this.outputFileObj;
    }

    public void setTableToFetch(String tableToFetch) {
        this.tableToFetch = tableToFetch;
    }

    public void setJsonResponse(JSONObject jsonResponse) {
        this.jsonResponse = jsonResponse;
    }

    public int getDocCount() {
        return this.docCount;
    }

    public void setIsNeedsChildTable(Boolean isNeedsChildTable) {
        this.isNeedsChildTable = isNeedsChildTable;
    }

    public JSONOrderedObject getJSONMetaData() {
        return metaData.getMetaJSONObject();
    }

    public void setKeys(JSONObject keys) {
        this.keys = keys;
    }

    public void writeToFileFromSampleJSONResponse() throws IOException {
        try {
            JSONObject jsonObject;
            JSONArray responseArray = jsonResponse.getJSONObject("hits").getJSONArray("hits");
            jsonWriter.write("[");
            for (int i = 0; i < responseArray.length(); i++) {
                // An entry "source" in keys replaces the default "_source" member name. A hit
                // without that object throws, and the exception is caught below.
                jsonObject = responseArray.getJSONObject(i).getJSONObject(keys.has("source") ? keys.getString("source") : "_source");
                // Copying the id into the source object keeps it as a column, and the normalizer
                // is later keyed on this "_id" member.
                jsonObject.put("_id", responseArray.getJSONObject(i).get(keys.has("id") ? keys.getString("id") : "_id"));
                jsonWriter.write(jsonObject.toString());
                // The comma goes between documents only; for three hits, commas follow the first
                // two.
                if (i != responseArray.length() - 1) {
                    jsonWriter.write(",");
                }
            }
            jsonWriter.write("]");
            jsonWriter.flush();
        } catch (Exception e) {
            // Failures are logged but not rethrown, and the finally block closes both streams, so
            // an instance can write only one sample.
            LOGGER.log(Level.SEVERE, "Exception in writing to JSON file from JSON Response ::", e.getMessage());
        } finally {
            if (jsonWriter != null) {
                jsonWriter.close();
            }
            if (jsonOutputStream != null) {
                jsonOutputStream.close();
            }
        }
    }

    public void initializeJSONParserAndGetListOfTables(Long normBatchCount, Long numOfNodes) {
        try {
            // The path is plain concatenation, so filePath must already end with a separator.
            String jsonFilePath = filePath + jsonTempFileObj.getName();
            zaJsonNormalizer = ZJSONManager.getJSONNormalizer(jsonFilePath, "_id", tableName, normBatchCount);
            metaData = zaJsonNormalizer.getMetaData(numOfNodes);
            zaJsonDataFetcher = zaJsonNormalizer.getJSONDataFetcher(metaData, jsonFilePath);
            // addAll appends, so a second call would list every table twice.
            tablesListFromIndex.addAll(new ArrayList<>(metaData.getTablesList()));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in initializing JSON Parser ::", e.getMessage());
            throw new RuntimeException(e);
        }
    }

    public void writeCSVFileForSampleSingleTable() throws IOException {
        OutputStreamWriter os = null;
        try {
            if (!isNeedsChildTable) {
                // Without child tables, the parent table always wins and replaces any value passed
                // to setTableToFetch.
                tableToFetch = metaData.getParentTableName();
            }
            zaJsonTable = metaData.getTable(tableToFetch);
            outputFileObj = ZWebFileUtil.createTempFile(tableName + "_" + System.currentTimeMillis() + "_" + ZWebFileUtil.getCounter(), ".csv", filePath);
            // The file is opened in append mode and written as UTF-8, and the fetcher writes into
            // it during execute().
            os = new OutputStreamWriter(new FileOutputStream(outputFileObj.getPath(), true), StandardCharsets.UTF_8);
            zaJsonDataFetcher.addTableToFetch(tableToFetch, zaJsonTable.getColumnsList(), os);
            zaJsonDataFetcher.execute();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in Writing file to csv ::", e.getMessage());
            throw e;
        } finally {
            if (os != null) {
                os.close();
            }
        }
    }

    public void writeToJSONFileForSingleIndex() throws Exception {
        try {
            JSONObject jsonObject;
            JSONArray responseArray = jsonResponse.getJSONObject("hits").getJSONArray("hits");
            // The opening bracket is written only before the first document of the whole import,
            // not once per batch.
            if (docCount == 0) {
                jsonWriter.write("[");
            }
            for (int i = 0; i < responseArray.length(); i++) {
                jsonObject = responseArray.getJSONObject(i).getJSONObject(keys.has("source") ? keys.getString("source") : "_source");
                jsonObject.put("_id", responseArray.getJSONObject(i).get(keys.has("id") ? keys.getString("id") : "_id"));
                jsonWriter.write(jsonObject.toString());
                docCount++;
                // No comma follows the document that makes docCount equal totalDocCount. With a
                // total of 5 and batches of 2, documents 1 to 4 get commas, and the third call
                // then closes the array.
                if (docCount != totalDocCount) {
                    jsonWriter.write(",");
                }
                // docCount is compared with the unboxed Long, so this flush happens exactly once:
                // after document 1000 when jsonFileFlushCount is 1000.
                if (docCount == jsonFileFlushCount) {
                    jsonWriter.flush();
                }
                // The channel size counts only the bytes the writer has already pushed to the
                // stream, so text still held in the writer's buffer is not included.
                if (jsonOutputStream.getChannel().size() > maxFileSize) {
                    throw new IOException("File size exceeded the limit.");
                }
            }
            if (docCount == totalDocCount) {
                jsonWriter.write("]");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in Writing to JSON file ::", e.getMessage());
            // Unlike the sample path, this rethrows and leaves the streams open; closeJSONWriter
            // closes them.
            throw e;
        }
    }

    public void closeJSONWriter() throws IOException {
        if (jsonWriter != null) {
            // Closing the writer flushes buffered text before the stream itself is closed.
            jsonWriter.close();
        }
        if (jsonOutputStream != null) {
            jsonOutputStream.close();
        }
    }
}
