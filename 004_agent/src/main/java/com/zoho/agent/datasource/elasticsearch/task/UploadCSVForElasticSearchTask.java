/*
 * Imports every table entry of every Elasticsearch module into the reporting service. For each
 * entry it marks the task and object in DuckDB and counts the index's documents. It then pulls the
 * documents page by page into a temporary JSON file, using offset paging below a configured limit
 * and the scroll API at or above it. That file is normalised into tables, and the selected table
 * is written as CSV and uploaded. Each entry's outcome, success or error, is appended to one
 * shared JSONArray, so a failing table does not stop the others. The array is returned under
 * "RESULT" with the connection id, and only exceptions outside the per-table try produce a failure
 * response.
 */
package com.zoho.agent.datasource.elasticsearch.task;

import com.zoho.agent.datasource.credential.ZRCredential;
import com.zoho.agent.datasource.elasticsearch.ElasticDataSource;
import com.zoho.agent.datasource.elasticsearch.ElasticModule;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.DataUploader;
import com.zoho.agent.framework.task.AbstractAgentTaskResponse;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.FailureTaskResponse;
import com.zoho.agent.framework.task.SuccessTaskResponse;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.system.duckdb.DuckDBAPI;
import com.zoho.agent.utils.FileUtil;
import com.zoho.elasticsearch.ZAElasticSearchImport;
import com.zoho.elasticsearch.connection.ZAElasticSearchConnection;
import com.zoho.jsonparser.ZJSONManager;
import com.zoho.jsonparser.fetcher.ZJSONDataFetcher;
import com.zoho.jsonparser.json.components.ZJSONMetaData;
import com.zoho.jsonparser.json.components.ZJSONNormalizer;
import com.zoho.jsonparser.json.components.ZJSONTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadCSVForElasticSearchTask extends AbstractElasticTask {

    private static final Logger LOGGER =
            Logger.getLogger(UploadCSVForElasticSearchTask.class.getName());

    public UploadCSVForElasticSearchTask(AgentTaskMessage taskMessage) {
        super(taskMessage);
    }

    public UploadCSVForElasticSearchTask(long agentId, ElasticDataSource elasticDataSource) {
        super(agentId, elasticDataSource);
    }

    public UploadCSVForElasticSearchTask(long agentId, long zsoId, ElasticDataSource elasticDataSource) {
        super(agentId, zsoId, elasticDataSource);
    }


    @Override
    protected AgentTaskResponse performTask()  {
        // Collects one result object per table entry; the outer catch reuses it so entries
        // gathered before a fatal error are still reported.
        JSONArray jsonArray = new JSONArray();
        String jsonFilePath = null;
        String csvFilePath = null;
        ZRCredential zrCredential = null;
        // objId and importType sit outside the loops so every catch block can tag its error entry
        // with the table being processed; they are null until the first entry is read.
        Long objId = null;
        String importType = null;
        ElasticDataSource elasticDataSource = null;
        try {
            elasticDataSource = this.getElasticDataSource();
            zrCredential = elasticDataSource.getZRCredential();
            List<ElasticModule> elasticModules = elasticDataSource.getElasticModules();
            int totalModules = elasticModules.size();
            // Pause between modules, defaulting to 100 ms when the property is absent.
            long sleepMillis = Long.parseLong(AgentConfigCache.getConfigProperty("SLEEP_BETWEEN_TABLES_IMPORT", "100"));
            int processedCount = 0;
            for (ElasticModule elasticModule : elasticModules) {
                processedCount++;
                JSONArray tableDetails = elasticModule.getTableDetailsForElasticSearch();
                // The label lets error paths inside the paging loops skip straight to the next
                // table entry, bypassing CSV writing and upload.
                tableLoop:
                for (int i = 0; i < tableDetails.length(); i++) {
                    try {
                        JSONObject tableDetailsJson = tableDetails.getJSONObject(i);
                        String sourceTableName = tableDetailsJson.getString("TABLENAME");
                        String tableToFetch = sourceTableName;
                         objId = tableDetailsJson.getLong("OBJID");
                         importType = tableDetailsJson.getString("ZOHO_IMPORT_TYPE");
                        // A table already marked as started for this task id is skipped, and the
                        // mark is written before any fetching, so running the same task again does
                        // not import a table twice.
                        if (DuckDBAPI.isUploadStarted(this.getTaskId(), objId)) {
                            LOGGER.log(Level.INFO, "The import for this table :: {0} is already started, so skipping it.", String.valueOf(objId));
                            continue;
                        }
                        DuckDBAPI.insertTaskObjectDetails(this.getTaskId(), objId);
                        // Each entry's PAYLOAD is passed in to build a connection specific to that
                        // table.
                        ZAElasticSearchConnection zaElasticSearchConnection = createElasticSearchConnectionObjectForImport(elasticModule, tableDetailsJson.getString("PAYLOAD"));
                        zaElasticSearchConnection.setIndexName(sourceTableName);
                        zaElasticSearchConnection.setBatchSizeParamValues(Integer.parseInt(AgentConfigCache.getConfigProperty("ELASTICSEARCHAPISINGLEBATCHDOCCOUNT")), Integer.parseInt(AgentConfigCache.getConfigProperty("ELASTICSCROLLAPITIME")), Integer.parseInt(AgentConfigCache.getConfigProperty("ELASTICSCROLLAPIDOCCOUNT")));
                        if (!AgentConfigCache.getConfigProperty("ELASTICCONNKEYSJSON").isEmpty()) {
                            zaElasticSearchConnection.setKeys(new JSONObject(AgentConfigCache.getConfigProperty("ELASTICCONNKEYSJSON")));
                        }
                        // A counting failure is caught here so that only this table gets an error
                        // entry; the count then decides which fetch strategy below is used.
                        int totalDocCount = 0;
                        try {
                            totalDocCount = zaElasticSearchConnection.getCountOfDocsForIndex();
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Error while getting count of Documents", e);
                            JSONObject result = constructJSONResponseForErrorInTask(objId, importType, zrCredential, new ZRAgentException(ZRAgentErrorCodes.GET_JSON_RESPONSE_ERROR, null,e, e.getMessage()));
                            jsonArray.put(result);
                            continue;
                        }
                        JSONObject jsonResponse = null;
                        File jsonFile = null;
                        int docCount = 0;
                        // Example: with a limit of 10000, an index of 2500 documents is paged by
                        // offset, while one of 50000 goes through the scroll API.
                        if (totalDocCount < Integer.parseInt(AgentConfigCache.getConfigProperty("ELASTICSEARCHAPIMAXDOCCOUNT"))) {
                            ZAElasticSearchImport zaElasticSearchImport = new ZAElasticSearchImport(null, sourceTableName, elasticModule.getFilepath(), false, Long.parseLong(AgentConfigCache.getConfigProperty("ELASTICFLUSHROWCOUNT")),Long.parseLong(AgentConfigCache.getConfigProperty("ELASTICMAXFILESIZE")));
                            zaElasticSearchImport.setTotalDocCount(totalDocCount);
                            if (!AgentConfigCache.getConfigProperty("ELASTICIMPORTKEYSJSON").isEmpty()) {
                                zaElasticSearchImport.setKeys(new JSONObject(AgentConfigCache.getConfigProperty("ELASTICIMPORTKEYSJSON")));
                            }
                            // Each pass fetches from the current docCount offset, the importer
                            // appends the hits to the JSON file and reports its running total; if
                            // a page adds nothing, the loop stops, so it ends even when the index
                            // returns fewer documents than were counted.
                            while (docCount < totalDocCount) {
                                int prevDocCount = docCount;
                                jsonResponse = zaElasticSearchConnection.fetchResponseForSingleIndex(docCount);
                                if (jsonResponse.has("error")) {
                                    JSONObject resultObject = handleErrorForElasticSearchResponse(jsonResponse);
                                    JSONObject result = constructJSONResponseForErrorInTask(objId, importType, zrCredential, new ZRAgentException(ZRAgentErrorCodes.GET_JSON_RESPONSE_ERROR, new Object[]{resultObject.getInt("STATUSCODE")}, null, resultObject.getString("ERRORMSG")));
                                    jsonArray.put(result);
                                    // An error mid-paging records an error entry for this table
                                    // and moves on to the next entry without normalising or
                                    // uploading.
                                    continue tableLoop;
                                }
                                zaElasticSearchImport.setJsonResponse(jsonResponse);
                                zaElasticSearchImport.writeToJSONFileForSingleIndex();
                                docCount = zaElasticSearchImport.getDocCount();
                                if (docCount == prevDocCount) {
                                    break;
                                }
                            }
                            // The writer is closed so the JSON file is complete before the
                            // normaliser reads it.
                            zaElasticSearchImport.closeJSONWriter();
                            jsonFile = zaElasticSearchImport.getJsonTempFileObj();
                        } else {
                            // The first scroll request returns the first batch; an importer is
                            // created only if that response has hits.
                            jsonResponse = zaElasticSearchConnection.fetchResponseForSingleIndexUsingScrollAPI();
                            ZAElasticSearchImport zaElasticSearchImport = null;
                            if (jsonResponse.has("error")) {
                                JSONObject resultObject = handleErrorForElasticSearchResponse(jsonResponse);
                                JSONObject result = constructJSONResponseForErrorInTask(objId, importType, zrCredential, new ZRAgentException(ZRAgentErrorCodes.GET_JSON_RESPONSE_ERROR, new Object[]{resultObject.getInt("STATUSCODE")}, null, resultObject.getString("ERRORMSG")));
                                jsonArray.put(result);
                                continue;
                            }
                            if (jsonResponse.has("hits")) {
                                zaElasticSearchImport = new ZAElasticSearchImport(jsonResponse, sourceTableName, elasticModule.getFilepath(), false, Long.parseLong(AgentConfigCache.getConfigProperty("ELASTICFLUSHROWCOUNT")),Long.parseLong(AgentConfigCache.getConfigProperty("ELASTICMAXFILESIZE")));
                                zaElasticSearchImport.setTotalDocCount(totalDocCount);
                                if (!AgentConfigCache.getConfigProperty("ELASTICIMPORTKEYSJSON").isEmpty()) {
                                    zaElasticSearchImport.setKeys(new JSONObject(AgentConfigCache.getConfigProperty("ELASTICIMPORTKEYSJSON")));
                                }
                                zaElasticSearchImport.writeToJSONFileForSingleIndex();
                                docCount = zaElasticSearchImport.getDocCount();
                                // The scroll id from the first response is stored on the
                                // connection, and the consecutive requests that follow use it to
                                // continue the scroll.
                                if (jsonResponse.has("_scroll_id")) {
                                    zaElasticSearchConnection.setScrollId(jsonResponse.getString("_scroll_id"));
                                }
                                while (docCount < totalDocCount) {
                                    int prevDocCount = docCount;
                                    jsonResponse = zaElasticSearchConnection.fetchConsecutiveResponseForIndexUsingScrollAPI();
                                    if (jsonResponse.has("error")) {
                                        JSONObject resultObject = handleErrorForElasticSearchResponse(jsonResponse);
                                        JSONObject result = constructJSONResponseForErrorInTask(objId, importType, zrCredential, new ZRAgentException(ZRAgentErrorCodes.GET_JSON_RESPONSE_ERROR, new Object[]{resultObject.getInt("STATUSCODE")}, null, resultObject.getString("ERRORMSG")));
                                        jsonArray.put(result);
                                        continue tableLoop;
                                    }
                                    // A response without hits leaves docCount unchanged, which
                                    // ends the loop at the check below.
                                    if (jsonResponse.has("hits")) {
                                        zaElasticSearchImport.setJsonResponse(jsonResponse);
                                        zaElasticSearchImport.writeToJSONFileForSingleIndex();
                                        docCount = zaElasticSearchImport.getDocCount();
                                    }
                                    if (docCount == prevDocCount) {
                                        break;
                                    }
                                }
                            }
                            // The importer is null when the first scroll response had no hits, and
                            // jsonFile then stays null.
                            if(zaElasticSearchImport!=null ) {
                                zaElasticSearchImport.closeJSONWriter();
                                jsonFile = zaElasticSearchImport.getJsonTempFileObj();
                            }
                        }
                        // An empty JSON file yields an error entry and no upload; when jsonFile is
                        // null this check is skipped and a null path reaches the normaliser.
                        if (jsonFile != null && Files.size(Paths.get(jsonFile.getPath())) == 0) {
                            JSONObject result = constructJSONResponseForErrorInTask(objId, importType, zrCredential, new IOException("File is empty"));
                            jsonArray.put(result);
                            continue;
                        }
                        jsonFilePath = jsonFile != null ? jsonFile.getPath() : null;
                        // The normaliser splits the JSON file into tables keyed by "_id" and named
                        // after the source index; metadata is built with the configured node
                        // limit, and a data fetcher is then opened over the same file.
                        ZJSONNormalizer zjsonNormalizer = ZJSONManager.getJSONNormalizer(jsonFilePath, "_id", sourceTableName, Long.parseLong(AgentConfigCache.getConfigProperty("ELASTICNORMBATCHCOUNT")));
                        ZJSONMetaData metaData = zjsonNormalizer.getMetaData(Long.parseLong(AgentConfigCache.getConfigProperty("ELASTICNUMOFNODES")));
                        ZJSONDataFetcher zaJsonDataFetcher = zjsonNormalizer.getJSONDataFetcher(metaData, jsonFilePath);
                        // CHILDTABLE, when present, replaces the index name as the table written
                        // to CSV.
                        if (tableDetailsJson.has("CHILDTABLE")) {
                            tableToFetch = tableDetailsJson.getString("CHILDTABLE");
                        }
                        ZJSONTable zjsonTable = metaData.getTable(tableToFetch);
                        csvFilePath = FileUtil.getCSVFileName();


                        // The CSV file is opened in append mode, and try-with-resources closes the
                        // writer after execute so the CSV is complete before it is uploaded.
                        try(OutputStreamWriter os = new OutputStreamWriter(new FileOutputStream(csvFilePath, true), StandardCharsets.UTF_8);){
                            zaJsonDataFetcher.addTableToFetch(tableToFetch, zjsonTable.getColumnsList(), os);
                            zaJsonDataFetcher.execute();
                        }


                        // The upload uses this entry's import parameters and REPORTSTABLENAME as
                        // the target, and the uploader's result object is appended unchanged.
                        JSONObject result = DataUploader.uploadCSVFile(this.getTaskId(), elasticDataSource.getZRCredential(), elasticModule.getImportParamsForEachTable(tableDetailsJson), tableDetailsJson.getString("REPORTSTABLENAME"), objId, csvFilePath, true, false, this.getServerHost());
                        jsonArray.put(result);

                    }catch (ZRAgentException zr){
                        LOGGER.log(Level.SEVERE, "Error Occurred while Executing UploadCSVForElasticSearchTask ::: " ,zr.getMessage());
                        JSONObject result = constructJSONResponseForErrorInTask(objId, importType,zrCredential, zr);
                        jsonArray.put(result);
                    }catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Error while Executing UploadCSVForElasticSearchTask", e);
                        JSONObject result = constructJSONResponseForErrorInTask(objId, importType,zrCredential, new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR, null, e, e.getMessage()));
                        jsonArray.put(result);
                    }
                   finally {
                        // Runs for every table entry, whether it succeeded or failed, and removes
                        // the temporary JSON and CSV files by path.
                        FileUtil.forceDeleteFileIfExists(jsonFilePath, csvFilePath);
                    }

                }
                // The pause runs only between modules: with 3 modules it happens after the first
                // and second but not after the last.
                if (totalModules > 1 && processedCount < totalModules) {
                    Thread.sleep(sleepMillis);
                }
            }
            AbstractAgentTaskResponse taskResponse = new SuccessTaskResponse(this);
            taskResponse.setResponse(new JSONObject().put("RESULT", jsonArray).put("CONNECTIONID",  elasticDataSource.getConnectionId()));
            return taskResponse;

        } catch (Exception e) {

            // Reached for errors outside the per-table try, such as a failure getting the data
            // source, a non-numeric SLEEP_BETWEEN_TABLES_IMPORT value or an interrupted sleep.
            LOGGER.log(Level.SEVERE, "Error while Executing UploadCSVForElasticSearchTask", e);
            AbstractAgentTaskResponse taskResponse = new FailureTaskResponse(this);
            try {
                // The failure response still carries the entries already collected plus one error
                // entry for the last table touched; building it is guarded because
                // elasticDataSource is null if getting it failed.
                taskResponse.setResponse(new JSONObject().put("RESULT", jsonArray.put(constructJSONResponseForErrorInTask(objId, importType, zrCredential, new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR)))).put("CONNECTIONID", elasticDataSource.getConnectionId()));
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Error while constructing response", ex);
            }
            // When any table had been reached, the last one touched is marked as failed in DuckDB
            // for this task id.
            if (objId != null) {
                DuckDBAPI.updateFailedObjectInfo(this.getTaskId(), Long.parseLong(String.valueOf(objId)));
            }
            return taskResponse;
        }
    }
}
