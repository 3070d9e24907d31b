/*
 * Builds a preview of an Elasticsearch data source by fetching a sample batch of documents for the
 * first configured module, writing it to a temporary JSON file and parsing that file into tables.
 * If the sample splits into several tables, no child table is chosen and the query type is not 3,
 * the response lists the table names; otherwise the chosen table is rendered as CSV and its first
 * rows are returned, with parser metadata added for dotted child names. Empty and error responses
 * from Elasticsearch still come back as a success response under "PREVIEW", and only thrown
 * exceptions become failures. Temporary files are deleted in the finally block whatever the
 * outcome.
 */
package com.zoho.agent.datasource.elasticsearch.task;

import com.zoho.agent.datasource.elasticsearch.ElasticDataSource;
import com.zoho.agent.datasource.elasticsearch.ElasticModule;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.FailureTaskResponse;
import com.zoho.agent.framework.task.SuccessTaskResponse;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.utils.FileUtil;
import com.zoho.elasticsearch.ZAElasticSearchImport;
import com.zoho.elasticsearch.connection.ZAElasticSearchConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSampleForElasticSearchTask extends AbstractElasticTask {

    private static final Logger LOGGER =
            Logger.getLogger(GetSampleForElasticSearchTask.class.getName());


    public GetSampleForElasticSearchTask(AgentTaskMessage taskMessage) {
        super(taskMessage);
    }

    public GetSampleForElasticSearchTask(long agentId, ElasticDataSource elasticDataSource) {
        super(agentId, elasticDataSource);
    }

    public GetSampleForElasticSearchTask(long agentId, long zsoId, ElasticDataSource elasticDataSource) {
        super(agentId, zsoId, elasticDataSource);
    }

    /**
     * Copies the table names the parser derived from the sample into a JSONArray, in list order,
     * so the caller can offer them for selection; it depends on
     * initializeJSONParserAndGetListOfTables having already filled that list.
     */
    private JSONArray getArrayOfIndices(ZAElasticSearchImport zaElasticSearchImport) {
        List<String> tablesListFromIndex = zaElasticSearchImport.getTablesListFromIndex();
        List<String> tablesListnorm = new ArrayList<>(tablesListFromIndex);
        JSONArray arrayOfIndices = new JSONArray();
        for (String listFromIndex: tablesListnorm) {
            arrayOfIndices.put(listFromIndex);
        }
        return arrayOfIndices;
    }



    @Override
    protected AgentTaskResponse performTask() {
        JSONArray jsonArray = new JSONArray();
        // Both file references live outside the try so the finally block can remove whichever
        // temporary files were created, even when an exception stops the flow partway.
        File fileObj = null;
        File jsonFileObj = null;
        try {
            JSONObject result = new JSONObject();
            ElasticDataSource elasticDataSource = this.getElasticDataSource();
            // Only the first module is previewed; the response is returned from inside the loop
            for (Iterator<ElasticModule> iterator = elasticDataSource.getElasticModules().iterator(); iterator.hasNext();) {
                ElasticModule elasticModule = iterator.next();
                ZAElasticSearchConnection zaElasticSearchConnection = createElasticSearchConnectionObject(elasticModule);
                JSONObject jsonResponse = null;
                // A root index, when set, takes priority over the on-prem table name as the index
                // to query and to name the import.
                String indexName = elasticModule.getRootIndex() != null ? elasticModule.getRootIndex() : elasticModule.getOnPremTblName();
                zaElasticSearchConnection.setIndexName(indexName);
                // A non-numeric ELASTICSAMPLEBATCHDOCSIZE throws NumberFormatException, which the
                // generic catch turns into an UNKNOWN_ERROR failure.
                zaElasticSearchConnection.setSampleBatchSize(Integer.parseInt(AgentConfigCache.getConfigProperty("ELASTICSAMPLEBATCHDOCSIZE")));
                if (!AgentConfigCache.getConfigProperty("ELASTICCONNKEYSJSON").isEmpty()) {
                    zaElasticSearchConnection.setKeys(new JSONObject(AgentConfigCache.getConfigProperty("ELASTICCONNKEYSJSON")));
                }
                jsonResponse = zaElasticSearchConnection.getSampleResponseForSingleTable();
                // An empty JSON object means the index or query matched nothing, and it is
                // reported in the result with status 400 rather than as a failure; a null response
                // falls through to the error branch.
                if (jsonResponse != null && jsonResponse.length() == 0) {
                    result.put("ERROR", "The data is empty. Kindly check if the Index/Query  is valid.").put("STATUSCODE", 400);
                }
                else if (jsonResponse != null && !jsonResponse.has("error")) {
                    ZAElasticSearchImport zaElasticSearchImport = new ZAElasticSearchImport(jsonResponse, indexName, elasticModule.getFilepath(), false, Long.parseLong(AgentConfigCache.getConfigProperty("ELASTICFLUSHROWCOUNT")),Long.parseLong(AgentConfigCache.getConfigProperty("ELASTICMAXFILESIZE")));
                    if (!AgentConfigCache.getConfigProperty("ELASTICIMPORTKEYSJSON").isEmpty()) {
                        zaElasticSearchImport.setKeys(new JSONObject(AgentConfigCache.getConfigProperty("ELASTICIMPORTKEYSJSON")));
                    }
                    // Order matters here: the sample must be written to the temporary JSON file
                    // before the parser is initialised over it, and the table list exists only
                    // after that call.
                    zaElasticSearchImport.writeToFileFromSampleJSONResponse();
                    jsonFileObj = zaElasticSearchImport.getJsonTempFileObj();
                    zaElasticSearchImport.initializeJSONParserAndGetListOfTables(Long.parseLong(AgentConfigCache.getConfigProperty("ELASTICNORMBATCHCOUNT")),Long.parseLong(AgentConfigCache.getConfigProperty("ELASTICNUMOFNODES")));
                    // Example: if the sample yields three tables and no child table is set, the
                    // response carries those three names instead of data; one table, a child table
                    // or query type 3 goes to the CSV branch.
                    if (elasticModule.getQueryType() != 3 && zaElasticSearchImport.getSizeOfTablesList() != 1 && elasticModule.getChildTblName() == null) {
                        JSONArray arrayOfIndices = getArrayOfIndices(zaElasticSearchImport);
                        result.put("LISTOFINDICES", arrayOfIndices);
                    } else {
                        String tableToFetch = elasticModule.getChildTblName() != null ? elasticModule.getChildTblName() : elasticModule.getOnPremTblName();
                        // A dotted name marks a nested child table, so child mode is switched on
                        // and the parser's metadata is returned alongside the rows.
                        if (tableToFetch.contains(".")) {
                            zaElasticSearchImport.setIsNeedsChildTable(true);
                            result.put("METADATA", zaElasticSearchImport.getJSONMetaData().toString());
                        }
                        zaElasticSearchImport.setTableToFetch(tableToFetch);
                        zaElasticSearchImport.writeCSVFileForSampleSingleTable();
                        fileObj = zaElasticSearchImport.getCSVOutputFileObj();
                        // FILESTRING holds the first SAMPLEROWSIZE rows of the CSV as text, read
                        // here before the finally block deletes the file.
                        result.put("FILESTRING", FileUtil.getFileAsString(fileObj.getAbsolutePath(), Integer.parseInt(AgentConfigCache.getConfigProperty("SAMPLEROWSIZE")), false));

                    }
                }else {
                    // Reached for a null response or one carrying an "error" key; the shared
                    // handler maps it to a message and status code.
                    JSONObject resultObject = handleErrorForElasticSearchResponse(jsonResponse);
                    result.put("ERROR", resultObject.getString("ERRORMSG")).put("STATUSCODE", resultObject.getInt("STATUSCODE"));

                }

                jsonArray.put(result);
                SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
                successTaskResponse.setResponse(new JSONObject().put("PREVIEW",jsonArray));
                return successTaskResponse;
            }
            // Reached only when the data source has no modules, in which case the caller receives
            // null rather than a response object.
            return null;

        } catch (ZRAgentException ex) {
            LOGGER.log(Level.SEVERE, "Error while Executing GetSampleForElasticSearchTask", ex);
            return new FailureTaskResponse(this,ex);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while Executing GetSampleForElasticSearchTask", e);
            // Exceptions other than ZRAgentException are wrapped as UNKNOWN_ERROR with the
            // original kept as the cause.
            return new FailureTaskResponse(this, new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR,null,e, e.getMessage()));
        }
        finally {
            FileUtil.forceDeleteFileIfExists(fileObj, jsonFileObj);
        }
    }
}
