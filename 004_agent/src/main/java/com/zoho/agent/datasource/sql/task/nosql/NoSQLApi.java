/*
 * Helpers that turn a NoSQL collection dumped to a JSON file into per-table CSV files, and that
 * batch table names for listing responses. normJsonAndGetFile is the main path: it builds the
 * requested table list from the modules, asks the JSON normalizer for metadata, and checks each
 * requested table against the tables the normalizer found. It then opens one CSV writer per valid
 * table on a single data fetcher and runs it, returning a map from OBJID or table name to either a
 * CSV path or an exception. The batching methods split names into chunks sized by
 * TABLE_LIMIT_PER_BATCH, and getInstanceForNoSQLOperations picks the operations class for the
 * credential's task.
 */
package com.zoho.agent.datasource.sql.task.nosql;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.datasource.sql.task.nosql.cassandradb.CassandraOperations;
import com.zoho.agent.datasource.sql.task.nosql.cosmosdb.CosmosOperations;
import com.zoho.agent.datasource.sql.task.nosql.mongodb.MongoConstants;
import com.zoho.agent.datasource.sql.task.nosql.mongodb.MongoOperations;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.task.TasksList;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.system.duckdb.DuckDBAPI;
import com.zoho.agent.utils.FileUtil;
import com.zoho.jsonparser.ZJSONManager;
import com.zoho.jsonparser.fetcher.DataFetcherTable;
import com.zoho.jsonparser.fetcher.ZJSONDataFetcher;
import com.zoho.jsonparser.json.components.ZJSONMetaData;
import com.zoho.jsonparser.json.components.ZJSONNormalizer;
import com.zoho.jsonparser.json.components.ZJSONTable;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoSQLApi implements DBConstants, MongoConstants {

    private static final Logger LOGGER = Logger.getLogger(NoSQLApi.class.getName());

    /**
     * Builds one JSON entry per module holding TABLE_NAME, and adds OBJID (the module id as a
     * string) only when the module's JSON has an OBJID key and the id is non-null; whether OBJID
     * is present decides if later results are keyed by id or by table name.
     */
    public static JSONArray getTablesListToProcess(List<DBModule> dbModuleList) throws Exception {
        JSONArray tableList = new JSONArray();
        for(DBModule dbModule: dbModuleList) {
            JSONObject data = new JSONObject().put("TABLE_NAME", dbModule.getTableName());
            if(dbModule.getJsonObject().has("OBJID") && dbModule.getModuleId() != null) {
                data.put("OBJID", String.valueOf(dbModule.getModuleId()));
            }
            tableList.put(data);
        }
        return tableList;
    }

    /**
     * Maps each requested table to "SU" when the normalizer listed its name, or to a
     * JSONPARSED_TABLE_NOTFOUND exception otherwise, keyed by OBJID when the entry has one and by
     * TABLE_NAME when not. The exceptions are stored, not thrown, so each table can be reported on
     * its own; two entries with the same key leave only the later result. Example: requested A
     * (OBJID 7) and B, with only A found, gives {7: SU, B: exception}.
     */
    public static HashMap<String, Object> validateTableNames(List<String> actualTableList, JSONArray table) throws JSONException {
        HashMap<String, Object> result = new HashMap<>();
        for (int i = 0; i < table.length(); i++) {
            if (table.getJSONObject(i).has("OBJID")) {
                if (actualTableList.contains(table.getJSONObject(i).getString("TABLE_NAME"))) {
                    result.put(table.getJSONObject(i).getString("OBJID"), "SU");
                } else {
                    result.put(table.getJSONObject(i).getString("OBJID"), new ZRAgentException(ZRAgentErrorCodes.JSONPARSED_TABLE_NOTFOUND));
                }
            } else {
                if (actualTableList.contains(table.getJSONObject(i).getString("TABLE_NAME"))) {
                    result.put(table.getJSONObject(i).getString("TABLE_NAME"), "SU");
                } else {
                    result.put(table.getJSONObject(i).getString("TABLE_NAME"), new ZRAgentException(ZRAgentErrorCodes.JSONPARSED_TABLE_NOTFOUND));
                }
            }
        }
        return result;
    }

    /**
     * Closes the CSV writer of each fetcher table that has one, skipping tables whose writer is
     * null.
     */
    public static void closeDataFetchersOS(List<DataFetcherTable> dataFetchers) throws Exception {
        for (DataFetcherTable df : dataFetchers) {
            if (df.getOutputStreamWriter() != null) {
                df.getOutputStreamWriter().close();
            }
        }
    }

    /**
     * Groups modules by source table name so each collection is dumped once for all modules
     * reading it; a module whose upload DuckDB already marks as started for this task is left out,
     * and a table with only such modules gets no entry.
     */
    public static HashMap<String, ArrayList<DBModule>> groupBySourceTableName(String taskId, List<DBModule> dbModules) throws Exception {
        HashMap<String, ArrayList<DBModule>> tables = new HashMap<>();
        for(DBModule dbModule: dbModules) {
            String sourceTable = dbModule.getSourceTableName();
            if(DuckDBAPI.isUploadStarted(taskId, dbModule.getModuleId())) {
                LOGGER.log(Level.INFO, "The import for this table :: {0} is already started, so skipping it.", String.valueOf(dbModule.getModuleId()));
                continue;
            }
            if(tables.containsKey(sourceTable)) {
                ArrayList<DBModule> sourceMod = tables.get(sourceTable);
                sourceMod.add(dbModule);
                tables.put(sourceTable, sourceMod);
            }
            else {
                tables.put(sourceTable, new ArrayList<>(Collections.singleton(dbModule)));
            }
        }
        return tables;
    }

    public static HashMap<String, Object> normJsonAndGetFile(String jsonFilePath, List<DBModule> dbModuleList, String tableName, Long processDocSize, String primaryKey) throws Exception {
        boolean isError = Boolean.FALSE;
        JSONArray tableList = getTablesListToProcess(dbModuleList);
        // The batch count comes from the NORMJSONBATCHCOUNT setting; a non-numeric value makes
        // Long.parseLong throw before any CSV file is created.
        ZJSONNormalizer zjsonNormalizer = ZJSONManager.getJSONNormalizer(jsonFilePath, primaryKey, tableName, Long.parseLong(AgentConfigCache.getConfigProperty("NORMJSONBATCHCOUNT")));
        // Passes processDocSize to getMetaData, falling back to 500 when the caller gives null.
        ZJSONMetaData metaData = zjsonNormalizer.getMetaData(processDocSize != null ? processDocSize : 500);
        Set<String> actualTableList = metaData.getTablesList();
        ZJSONDataFetcher zaJsonDataFetcher = zjsonNormalizer.getJSONDataFetcher(metaData, jsonFilePath);
        HashMap<String, Object> fileList = new HashMap<>();
        HashMap<String, Object> result = validateTableNames(new ArrayList<>(actualTableList), tableList);
        List<String> exceptionTable = new ArrayList<>();
        // Tables that failed validation keep their exception in the returned map and are
        // remembered so no CSV file is created for them.
        result.forEach((key, value) -> {
            if (value instanceof Exception) {
                fileList.put(key, value);
                exceptionTable.add(key);
            }
        });
        for (int i = 0; i < tableList.length(); i++) {
            JSONObject table = tableList.getJSONObject(i);
            String tleName = table.getString("TABLE_NAME");
            // Skips a table when its OBJID or its name is among the failed keys; e.g. with A
            // (OBJID 7) not found, key 7 is in exceptionTable and A gets no writer.
            if ((!table.has("OBJID") || !exceptionTable.contains(table.getString("OBJID"))) && !exceptionTable.contains(tleName)) {
                ZJSONTable zjsonTable = metaData.getTable(tleName);
                // Each valid table gets a new CSV file opened in append mode with UTF-8; the
                // fetcher fills it with the table's columns during execute, and the path is stored
                // under the same key that validation used.
                String filePath = FileUtil.getCSVFileName();
                OutputStreamWriter os = new OutputStreamWriter(new FileOutputStream(filePath, true), StandardCharsets.UTF_8);
                zaJsonDataFetcher.addTableToFetch(tleName, zjsonTable.getColumnsList(),os);
                fileList.put(table.has("OBJID") ? table.getString("OBJID") : tleName, filePath);
            }
        }
        result.clear();
        actualTableList.clear();
        exceptionTable.clear();
        // Writers are closed whether or not execute succeeds; on failure every CSV path in the map
        // is deleted before the exception is rethrown, so no partial file is returned, while
        // exception entries are filtered out of the deletion.
        try {
            zaJsonDataFetcher.execute();
        } catch (Exception ex) {
            isError = Boolean.TRUE;
            throw ex;
        } finally {
            closeDataFetchersOS(zaJsonDataFetcher.getJsonDataFetchers());
            if (isError) {
                fileList.entrySet().stream().filter(value -> !(value.getValue() instanceof Exception)).forEach(value -> {
                    FileUtil.forceDeleteFileIfExists(String.valueOf(value.getValue()));
                });
            }
        }
        return fileList;
    }

    /**
     * Splits collection names into batches of TABLE_LIMIT_PER_BATCH, each shaped as {CATALOG:
     * dbname, dbname: [{TBL_NAME: name}, ...]}, and when RESTRICTTABLELIST is true it stops after
     * TABLELISTCOUNT names. Example with batch size 2 and five names: batches of 2, 2 and 1; with
     * the restriction on and TABLELISTCOUNT 3: batches of 2 and 1, the third name closing the last
     * batch early.
     */
    public static JSONArray batchTableList(List<String> collectionList, String dbname) throws Exception{
        JSONArray batchTaskResponse= new JSONArray();
        JSONArray tablesArr= new JSONArray();
        boolean restrictTableList = Boolean.parseBoolean(AgentConfigCache.getConfigProperty("RESTRICTTABLELIST"));
        int tableListCount = Integer.parseInt(AgentConfigCache.getConfigProperty("TABLELISTCOUNT"));
        int tableCountPerBatch= Integer.parseInt(AgentConfigCache.getConfigProperty("TABLE_LIMIT_PER_BATCH"));
        int tableCount=0;
        for(String s: collectionList){
            JSONObject tables= new JSONObject();
            tables.put("TBL_NAME", s);
            tablesArr.put(tables);
            tableCount++;
            if((restrictTableList && tableCount == tableListCount) || (tablesArr.length()==tableCountPerBatch)){
                JSONObject singleResponseJson = new JSONObject().put("CATALOG",dbname).put(dbname,tablesArr);
                batchTaskResponse.put(singleResponseJson);
                tablesArr= new JSONArray();
                if((tableCount == tableListCount) && restrictTableList){
                    break;
                }
            }
        }
        // Emits the leftover partial batch; it is empty when the loop ended exactly on a batch
        // boundary or on the restriction break.
        if(tablesArr.length()>0){
            JSONObject singleResponseJson = new JSONObject().put("CATALOG",dbname).put(dbname,tablesArr);
            batchTaskResponse.put(singleResponseJson);
        }
        return batchTaskResponse;
    }

    /**
     * Batches the normalized table names like batchTableList but without a count restriction, and
     * each batch repeats PARENT_TABLE and the full metadata JSON.
     */
    public static JSONArray batchNormTableList(ZJSONMetaData metaData,String dbname) throws Exception{
        JSONArray batchTaskResponse = new JSONArray();
        JSONArray tablesArr = new JSONArray();
        int tableCountPerBatch= Integer.parseInt(AgentConfigCache.getConfigProperty("TABLE_LIMIT_PER_BATCH"));
        List<String> tableList = new ArrayList<>(metaData.getTablesList());
        if(!tableList.isEmpty()) {
            // Removing and then inserting at index 0 moves the parent table to the front, so it
            // lands in the first batch without being listed twice; if it was not listed, it is
            // still added.
            tableList.remove(metaData.getParentTableName());
            tableList.add(0, metaData.getParentTableName());
        }
        for(String s: tableList){
            JSONObject tables= new JSONObject();
            tables.put("TBL_NAME", s);
            tablesArr.put(tables);
            if(tablesArr.length()==tableCountPerBatch){
                JSONObject singleResponseJson = new JSONObject()
                        .put("CATALOG",dbname)
                        .put("PARENT_TABLE", metaData.getParentTableName())
                        .put("METADATA", metaData.getMetaJSONObject())
                        .put(dbname,tablesArr);
                batchTaskResponse.put(singleResponseJson);
                tablesArr= new JSONArray();
            }
        }
        if(tablesArr.length()>0){
            JSONObject singleResponseJson = new JSONObject()
                    .put("CATALOG",dbname)
                    .put("PARENT_TABLE", metaData.getParentTableName())
                    .put("METADATA", metaData.getMetaJSONObject())
                    .put(dbname,tablesArr);
            batchTaskResponse.put(singleResponseJson);
        }
        return batchTaskResponse;
    }

    /**
     * Builds a normalizer without a batch count and returns the metadata from its no-argument
     * getMetaData, giving only the table structure and writing no CSV.
     */
    public static ZJSONMetaData normJsonAndGetTblMeta(String jsonFilePath, String collectionName, String primaryKey) {
        return ZJSONManager.getJSONNormalizer(jsonFilePath, primaryKey, collectionName).getMetaData();
    }

    /**
     * Compares the credential's perform task with the MongoDB, Cosmos DB and Cassandra task values
     * and returns a new operations object for the match; any other task yields null, so callers
     * must check the result.
     */
    public static NoSQLOperations getInstanceForNoSQLOperations(SQLCredential sqlCredential){
        if(sqlCredential.getPerformTask().equals(TasksList.NOSQLMONGODB.getValue())){
            return new MongoOperations();
        } else if (sqlCredential.getPerformTask().equals(TasksList.NOSQLCOSMOSDB.getValue())) {
            return new CosmosOperations();
        } else if (sqlCredential.getPerformTask().equals(TasksList.NOSQLCASSANDRADB.getValue())) {
            return new CassandraOperations();
        }
        return null;
    }
}
