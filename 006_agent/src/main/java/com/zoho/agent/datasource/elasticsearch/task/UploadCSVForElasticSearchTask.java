/*
 * Exports every table listed by the data source's search-index modules as CSV and uploads each
 * one. For each table it connects to the index, counts the documents and writes them to a
 * temporary JSON file. Below a configured count it pages by offset, otherwise it uses the scroll
 * API. The JSON is then normalized, the chosen table is written out as CSV and uploaded, and each
 * upload result is collected into the response with the connection id. An error response from the
 * server ends the whole task with a failure, and the results gathered for earlier tables are not
 * returned.
 */
package com.zoho.agent.datasource.elasticsearch.task;

import com.zoho.agent.datasource.elasticsearch.ElasticDataSource;
import com.zoho.agent.datasource.elasticsearch.ElasticModule;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.DataUploader;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.FailureTaskResponse;
import com.zoho.agent.framework.task.SuccessTaskResponse;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.agent.utils.AgentConstants;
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
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadCSVForElasticSearchTask extends AbstractElasticTask {
    private static final Logger LOGGER = Logger.getLogger(GetSampleForElasticSearchTask.class.getName());

    public UploadCSVForElasticSearchTask(AgentTaskMessage taskMessage) {
        super(taskMessage);
    }
    

    public UploadCSVForElasticSearchTask(long agentId, ElasticDataSource elasticDataSource) {
        super(agentId, elasticDataSource);
    }

    /**
     * Results are gathered in module order and then table order, and a success response is built
     * only after every table has been uploaded.
     */
    @Override
    protected AgentTaskResponse performTask() {
    	JSONArray jsonArray = new JSONArray();
        try {
        	ElasticDataSource elasticDataSource = getElasticDataSource();
        	for(ElasticModule elasticModule : elasticDataSource.getElasticModules()) {
                JSONArray tableDetails = elasticModule.getTableDetailsForElasticSearch();
                for (int i = 0; i < tableDetails.length(); i++) {
                    JSONObject tableDetailsJson = tableDetails.getJSONObject(i);
                    // TABLENAME serves as the index name and as the root table name for the import
                    // and the normalizer; tableToFetch starts as the same value and may later be
                    // swapped for CHILDTABLE.
                    String sourceTableName = tableDetailsJson.getString("TABLENAME");
                    String tableToFetch = sourceTableName;
                    Long objId = tableDetailsJson.getLong("OBJID");
                    ZAElasticSearchConnection zaElasticSearchConnection = createElasticSearchConnectionObjectForImport(elasticModule, tableDetailsJson.getString("PAYLOAD"));
                    zaElasticSearchConnection.setIndexName(sourceTableName);
                    // Each setting is parsed from agent config where it is used, so a missing or
                    // non-numeric property raises a NumberFormatException that the outer catch
                    // reports as UNKNOWN_ERROR.
                    zaElasticSearchConnection.setBatchSizeParamValues(Integer.parseInt(AgentConstants.getAgentConfig().getProperty("ELASTICSEARCHAPISINGLEBATCHDOCCOUNT")), Integer.parseInt(AgentConstants.getAgentConfig().getProperty("ELASTICSCROLLAPITIME")), Integer.parseInt(AgentConstants.getAgentConfig().getProperty("ELASTICSCROLLAPIDOCCOUNT")));
                    // Only a non-empty ELASTICCONNKEYSJSON is parsed into a JSON object and handed
                    // to the connection.
                    if (!AgentConstants.getAgentConfig().getProperty("ELASTICCONNKEYSJSON").isEmpty()) {
                        zaElasticSearchConnection.setKeys(new JSONObject(AgentConstants.getAgentConfig().getProperty("ELASTICCONNKEYSJSON")));
                    }
                    int totalDocCount = 0;
                    // If the count fails, the task returns a failure straight away with
                    // GET_JSON_RESPONSE_ERROR.
                    try {
                        totalDocCount = zaElasticSearchConnection.getCountOfDocsForIndex();
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Error while getting count of Documents", e);
                        return new FailureTaskResponse(this, new ZRAgentException(ZRAgentErrorCodes.GET_JSON_RESPONSE_ERROR, null, e, e.getMessage()));
                    }
                    JSONObject jsonResponse;
                    File jsonFile = null;
                    int docCount = 0;
                    // Chooses the fetch strategy: with a limit of 10000, an index of 9999
                    // documents is paged by offset, while one of 10000 or more goes through the
                    // scroll API.
                    if (totalDocCount < Integer.parseInt(AgentConstants.getAgentConfig().getProperty("ELASTICSEARCHAPIMAXDOCCOUNT"))) {
                        // The import starts with no response and is fed one page per loop pass
                        // through setJsonResponse.
                        ZAElasticSearchImport zaElasticSearchImport = new ZAElasticSearchImport(null, sourceTableName, elasticModule.getFilepath(), false, Long.parseLong(AgentConstants.getAgentConfig().getProperty("ELASTICFLUSHROWCOUNT")), Long.parseLong(AgentConstants.getAgentConfig().getProperty("ELASTICMAXFILESIZE")));
                        zaElasticSearchImport.setTotalDocCount(totalDocCount);
                        if (!AgentConstants.getAgentConfig().getProperty("ELASTICIMPORTKEYSJSON").isEmpty()) {
                            zaElasticSearchImport.setKeys(new JSONObject(AgentConstants.getAgentConfig().getProperty("ELASTICIMPORTKEYSJSON")));
                        }
                        // docCount is both the running total written, read back from the import,
                        // and the offset for the next page. For example, if pages of 1000 come
                        // back for 2500 documents, the offsets run 0, 1000 and 2000.
                        while (docCount < totalDocCount) {
                            int prevDocCount = docCount;
                            jsonResponse = zaElasticSearchConnection.fetchResponseForSingleIndex(docCount);
                            if (jsonResponse.has("error")) {
                                JSONObject resultObject = handleErrorForElasticSearchResponse(jsonResponse);
                                return new FailureTaskResponse(this, new ZRAgentException(ZRAgentErrorCodes.GET_JSON_RESPONSE_ERROR, new Object[]{resultObject.getInt("STATUSCODE")}, null, resultObject.getString("ERRORMSG")));
                            }
                            zaElasticSearchImport.setJsonResponse(jsonResponse);
                            zaElasticSearchImport.writeToJSONFileForSingleIndex();
                            docCount = zaElasticSearchImport.getDocCount();
                            // Stops once a page adds no documents, so a count larger than what the
                            // server actually returns cannot loop forever.
                            if (docCount == prevDocCount) break;
                        }
                        // The writer is closed before the file is taken, so its size and contents
                        // are final when they are checked below.
                        zaElasticSearchImport.closeJSONWriter();
                        jsonFile = zaElasticSearchImport.getJsonTempFileObj();
                    } else {
                        // The first scroll request seeds the import directly through its
                        // constructor, unlike the paging branch.
                        jsonResponse = zaElasticSearchConnection.fetchResponseForSingleIndexUsingScrollAPI();
                        ZAElasticSearchImport zaElasticSearchImport = null;
                        if (jsonResponse.has("error")) {
                            JSONObject resultObject = handleErrorForElasticSearchResponse(jsonResponse);
                            return new FailureTaskResponse(this, new ZRAgentException(ZRAgentErrorCodes.GET_JSON_RESPONSE_ERROR, new Object[]{resultObject.getInt("STATUSCODE")}, null, resultObject.getString("ERRORMSG")));
                        }
                        // Without hits no import is created, so jsonFile stays null for this
                        // branch.
                        if (jsonResponse.has("hits")) {
                            zaElasticSearchImport = new ZAElasticSearchImport(jsonResponse, sourceTableName, elasticModule.getFilepath(), false, Long.parseLong(AgentConstants.getAgentConfig().getProperty("ELASTICFLUSHROWCOUNT")), Long.parseLong(AgentConstants.getAgentConfig().getProperty("ELASTICMAXFILESIZE")));
                            zaElasticSearchImport.setTotalDocCount(totalDocCount);
                            if (!AgentConstants.getAgentConfig().getProperty("ELASTICIMPORTKEYSJSON").isEmpty()) {
                                zaElasticSearchImport.setKeys(new JSONObject(AgentConstants.getAgentConfig().getProperty("ELASTICIMPORTKEYSJSON")));
                            }
                            zaElasticSearchImport.writeToJSONFileForSingleIndex();
                            docCount = zaElasticSearchImport.getDocCount();
                            // The scroll id is stored on the connection so that the following
                            // calls continue the same scroll.
                            if (jsonResponse.has("_scroll_id")) {
                                zaElasticSearchConnection.setScrollId(jsonResponse.getString("_scroll_id"));
                            }
                            while (docCount < totalDocCount) {
                                int prevDocCount = docCount;
                                jsonResponse = zaElasticSearchConnection.fetchConsecutiveResponseForIndexUsingScrollAPI();
                                if (jsonResponse.has("error")) {
                                    JSONObject resultObject = handleErrorForElasticSearchResponse(jsonResponse);
                                    return new FailureTaskResponse(this, new ZRAgentException(ZRAgentErrorCodes.GET_JSON_RESPONSE_ERROR, new Object[]{resultObject.getInt("STATUSCODE")}, null, resultObject.getString("ERRORMSG")));
                                }
                                // A response without hits leaves docCount unchanged, which
                                // triggers the break below.
                                if (jsonResponse.has("hits")) {
                                    zaElasticSearchImport.setJsonResponse(jsonResponse);
                                    zaElasticSearchImport.writeToJSONFileForSingleIndex();
                                    docCount = zaElasticSearchImport.getDocCount();
                                }
                                if (docCount == prevDocCount) break;
                            }
                        }
                        if (zaElasticSearchImport != null) {
                            zaElasticSearchImport.closeJSONWriter();
                            jsonFile = zaElasticSearchImport.getJsonTempFileObj();
                        }
                    }
                    // An empty JSON file is raised as an IOException, which the outer catch turns
                    // into UNKNOWN_ERROR.
                    if (jsonFile != null && Files.size(Paths.get(jsonFile.getPath())) == 0) {
                        throw new IOException("File is empty");
                    } else {
                        String filePath = jsonFile.getPath();
                        // Normalizes the JSON file into tables, using "_id" as the key field and
                        // the source table name as the root, in batches sized by configuration.
                        ZJSONNormalizer zjsonNormalizer = ZJSONManager.getJSONNormalizer(filePath, "_id", sourceTableName, Long.parseLong(AgentConstants.getAgentConfig().getProperty("ELASTICNORMBATCHCOUNT")));
                        ZJSONMetaData metaData = zjsonNormalizer.getMetaData(Long.parseLong(AgentConstants.getAgentConfig().getProperty("ELASTICNUMOFNODES")));
                        ZJSONDataFetcher zaJsonDataFetcher = zjsonNormalizer.getJSONDataFetcher(metaData, filePath);
                        // CHILDTABLE selects a table produced by normalization in place of the
                        // root table.
                        if (tableDetailsJson.has("CHILDTABLE"))
                            tableToFetch = tableDetailsJson.getString("CHILDTABLE");
                        ZJSONTable zjsonTable = metaData.getTable(tableToFetch);
                        String csvFilePath = FileUtil.getCSVFileName(sourceTableName);
                        // The CSV is opened in append mode, so rows go after anything already in
                        // the file at that path.
                        OutputStreamWriter os = new OutputStreamWriter(new FileOutputStream(csvFilePath, true), StandardCharsets.UTF_8);
                        zaJsonDataFetcher.addTableToFetch(tableToFetch, zjsonTable.getColumnsList(), os);
                        zaJsonDataFetcher.execute();
                        // Uploads the CSV into the reports table named by REPORTSTABLENAME, using
                        // this table's import parameters, and its result is added to the response
                        // array.
                        JSONObject result = DataUploader.uploadCSVFile(elasticDataSource.getZRCredential(), elasticModule.getImportParamsForEachTable(tableDetailsJson), tableDetailsJson.getString("REPORTSTABLENAME"), objId, csvFilePath, true);
                        jsonArray.put(result);
                    }
                }
        	}
            SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
            // The success payload holds the RESULT array of upload results together with the
            // CONNECTIONID.
            successTaskResponse.setResponse(new JSONObject().put("RESULT", jsonArray).put("CONNECTIONID", elasticDataSource.getConnectionId()));
            return successTaskResponse;
        }
        catch (ZRAgentException zr) {
            LOGGER.log(Level.SEVERE, "Error Occurred while Executing UploadCSVForElasticSearchTask ::: ", zr.getMessage());
            return new FailureTaskResponse(this, zr);
        } 
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while Executing UploadCSVForElasticSearchTask",e);
            return new FailureTaskResponse(this, new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR,null, e, e.getMessage()));
        }
    }
}
