/*
 * Base class for per-database NoSQL operations. Subclasses supply the primary key, the table
 * listing, the query building, the version lookup, the connection test and the JSON dump. The
 * shared methods follow one pattern: dump a collection to a temporary JSON file through
 * writeTableToJson, normalize it through NoSQLApi, and delete the JSON in a finally block.
 * normalizeJsonAndUploadFiles groups modules by source collection and processes each group in
 * full. It uploads each module's CSV and gathers per-module upload results or error objects into
 * one array.
 */
package com.zoho.agent.datasource.sql.task.nosql;

import com.mongodb.MongoException;
import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.datasource.sql.task.nosql.cosmosdb.CosmosConstants;
import com.zoho.agent.datasource.sql.task.nosql.mongodb.MongoConstants;
import com.zoho.agent.datasource.sql.task.nosql.mongodb.MongoErrorCodes;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.framework.DataUploader;
import com.zoho.agent.utils.FileUtil;
import com.zoho.database.nonjdbc.ZNoSqlConnection;
import com.zoho.database.nonjdbc.ZNoSqlConnectionAdapter;
import com.zoho.database.nonjdbc.ZNoSqlConnectionManager;
import com.zoho.database.nonjdbc.ZNoSqlQuery;
import com.zoho.database.nonjdbc.ZNoSqlTimeOut;
import com.zoho.jsonparser.json.components.ZJSONMetaData;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class NoSQLOperations implements MongoConstants, MongoErrorCodes, CosmosConstants {

    private static final Logger LOGGER = Logger.getLogger(NoSQLOperations.class.getName());

    protected ZNoSqlTimeOut timeout;

    public abstract String getPrimaryKey();
    public abstract List<String> getTableList(DBDataSource dataSource) throws Exception;
    public abstract ZNoSqlQuery getNoSQLQuery(String queryToExecute, Long processDocSize);
    public abstract String getDatabaseVersion(SQLCredential sqlCredential) throws Exception;
    public abstract boolean testConnection(SQLCredential sqlCredential) throws Exception;
    public abstract void writeTableToJson(SQLCredential sqlCredential, String tableName, ZNoSqlQuery noSqlQuery, Long fetchRowSize, FileOutputStream fos, Long maxFileSize) throws Exception;

    /**
     * Reads only the first module, so an empty module list throws IndexOutOfBoundsException. The
     * dump is limited by processDocSize and MAX_FILESIZE_VALUE. The temporary JSON is deleted even
     * when normalization fails.
     */
    public ZJSONMetaData getNormTableMeta(DBDataSource dataSource) throws Exception {
        String jsonFileName = null;
        try {
            DBModule dbModule = dataSource.getDbModules().get(0);
            jsonFileName = FileUtil.getJSONFileName(dbModule.getTableName());
            // try-with-resources closes the stream before normalization reads the file, so
            // everything written is flushed first.
            try (FileOutputStream os = FileUtil.getOutputStream(jsonFileName, true, true);) {
                SQLCredential sqlCre = dataSource.getSQLCredential();
                ZNoSqlQuery noSqlQuery = getNoSQLQuery(dbModule.getQueryToExecute(), sqlCre.getProcessDocSize());
                writeTableToJson(sqlCre, dbModule.getTableName(), noSqlQuery, sqlCre.getProcessDocSize(), os, MAX_FILESIZE_VALUE);
            }
            return NoSQLApi.normJsonAndGetTblMeta(jsonFileName, dbModule.getTableName(),getPrimaryKey());
        } finally {
            FileUtil.deleteFileIfExists(jsonFileName);
        }
    }

    /**
     * When processFullDoc is true, null is passed as both the query limit and the fetch size, so
     * the whole collection is dumped. Normalization still receives processDocSize. The returned
     * map holds the module's CSV path or a not-found exception. The CSV is not deleted here, so
     * the caller must remove it.
     */
    public HashMap<String, Object> normTableAndGetSampleData(SQLCredential sqlCre, DBModule dbModule, boolean processFullDoc) throws Exception {
        String jsonFileName = null;
        try {
            jsonFileName = FileUtil.getJSONFileName(dbModule.getSourceTableName());
            try (FileOutputStream os = FileUtil.getOutputStream(jsonFileName, true, true)) {
                ZNoSqlQuery noSqlQuery = getNoSQLQuery(dbModule.getQueryToExecute(), processFullDoc ? null : sqlCre.getProcessDocSize());
                writeTableToJson(sqlCre, dbModule.getSourceTableName(), noSqlQuery, processFullDoc ? null : sqlCre.getProcessDocSize(), os, MAX_FILESIZE_VALUE);
            }
            return NoSQLApi.normJsonAndGetFile(jsonFileName, new ArrayList<>(Collections.singletonList(dbModule)), dbModule.getSourceTableName(), sqlCre.getProcessDocSize(),getPrimaryKey());
        } finally {
            FileUtil.deleteFileIfExists(jsonFileName);
        }
    }

    /**
     * Handles a group of modules that share one source collection. The query is taken from the
     * first module only, so every module in the group reads the same dumped documents.
     */
    protected HashMap<String, Object> processDocAndGetCSVFile(String sourceTableName, SQLCredential sqlCre, List<DBModule> dbModules, boolean processFullDoc) throws Exception {
        String jsonFileName = null;
        try {
            jsonFileName = FileUtil.getJSONFileName(sourceTableName);
            try (FileOutputStream os = FileUtil.getOutputStream(jsonFileName, true, true);) {
                ZNoSqlQuery noSqlQuery = getNoSQLQuery(dbModules.get(0).getQueryToExecute(), processFullDoc ? null : sqlCre.getProcessDocSize());
                writeTableToJson(sqlCre, sourceTableName, noSqlQuery, processFullDoc ? null : sqlCre.getProcessDocSize(), os, MAX_FILESIZE_VALUE);
            }
            return NoSQLApi.normJsonAndGetFile(jsonFileName, dbModules, sourceTableName, sqlCre.getProcessDocSize(), getPrimaryKey());
        } finally {
            FileUtil.deleteFileIfExists(jsonFileName);
        }
    }

    /**
     * Opens a connection from the adapter only to list the collections of the credential's
     * database. The connection is closed when the block exits.
     */
    protected List<String> getTables(SQLCredential sqlCredential, ZNoSqlConnectionAdapter<?> adapter) throws Exception {
        try (ZNoSqlConnection con = ZNoSqlConnectionManager.getConnection(adapter)) {
            return con.getTablesList(sqlCredential.getDbName());
        }
    }

    public JSONArray normalizeJsonAndUploadFiles(DBDataSource dbDataSource) throws Exception {
        JSONArray outputArray = new JSONArray();
        HashMap<String,ArrayList<DBModule>> tablesList = NoSQLApi.groupBySourceTableName(dbDataSource.getDbModules());
        for ( Map.Entry<String,ArrayList<DBModule>> hm : tablesList.entrySet()) {
            HashMap<String, Object> fileList = null;
            try{
                // Upload always works on full documents, never on the processDocSize sample.
                fileList = processDocAndGetCSVFile(hm.getKey(),dbDataSource.getSQLCredential(), hm.getValue(),Boolean.TRUE);
            }catch(Exception ex){
                // The whole group failed, so every module in it gets a STATUS 2 error. For a
                // ZRAgentException, REASON is its error key and VALS its values. For a
                // MongoException, REASON is the connectivity key and VALS the cause's message, or
                // its own message if it has no cause. For an IllegalArgumentException, REASON is
                // its message; any other exception gets a generic key. fileList stays null, so the
                // upload step below is skipped.
                for(DBModule module : hm.getValue())
                {
                    JSONObject errorMessage= new JSONObject();
                    if(ex instanceof ZRAgentException){
                        DBConstants.printErrorLog(ex);
                        ZRAgentException e = (ZRAgentException) ex;
                        errorMessage.put("OBJID", Long.toString(module.getModuleId())).put("IMPORTTYPE",module.getImportType()).put("STATUS", 2).put("REASON", e.getZrAgentErrorCode().errorMsgKey);
                        if(e.getValsToReplace() != null){
                            errorMessage.put("VALS", Arrays.toString(e.getValsToReplace()));
                        }
                    }
                    else if(ex instanceof MongoException)
                    {
                        DBConstants.printErrorLog(ex);
                        errorMessage.put("OBJID", Long.toString(module.getModuleId())).put("STATUS", 2).put("IMPORTTYPE",module.getImportType()).put("REASON",MONGODB_CONNECTIVITY_EXCEPTION.errorMsgKey).put("VALS", Arrays.toString(new String[] {ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage()}));
                    }
                    else{
                        DBConstants.printErrorLog(ex);
                        errorMessage.put("OBJID", Long.toString(module.getModuleId())).put("IMPORTTYPE",module.getImportType()).put("STATUS",2);
                        errorMessage = ex instanceof IllegalArgumentException ? errorMessage.put("REASON", ex.getMessage()): errorMessage.put("REASON", "zrpt.unknown.error");
                    }
                    outputArray.put(errorMessage);
                }
            }
            if(fileList != null && !fileList.isEmpty()) {
                try {
                    for (DBModule module : hm.getValue()) {
                        // Results are looked up by the module id as text, matching the OBJID key
                        // that normJsonAndGetFile uses.
                        if (!(fileList.get(Long.toString(module.getModuleId())) instanceof Exception)) {
                            String filePath = String.valueOf(fileList.get(Long.toString(module.getModuleId())));
                            // The upload response object is appended to the output as returned.
                            outputArray.put(DataUploader.uploadCSVFile(dbDataSource.getZRCredential(), module.getImportParams(), module.getTableNameInReports(), module.getModuleId(), filePath,true));
                        } else {
                            JSONObject errorMessage = new JSONObject();
                            // Not-found errors from table validation arrive here as
                            // ZRAgentException. Any other stored exception gets the generic js
                            // error key.
                            if (fileList.get(Long.toString(module.getModuleId())) instanceof ZRAgentException) {
                                ZRAgentException e =  (ZRAgentException) fileList.get(Long.toString(module.getModuleId()));
                                LOGGER.log(Level.SEVERE,"Error in writing {0} and writing it as csv for the table",Long.toString(module.getModuleId()));
                                DBConstants.printErrorLog(e);
                                errorMessage.put("OBJID", Long.toString(module.getModuleId())).put("STATUS", 2).put("IMPORTTYPE", module.getImportType()).put("REASON", e.getZrAgentErrorCode().errorMsgKey);
                                if (e.getValsToReplace() != null) {
                                    errorMessage.put("VALS", Arrays.toString(e.getValsToReplace()));
                                }
                            } else {
                                Exception ex = (Exception) fileList.get(Long.toString(module.getModuleId()));
                                DBConstants.printErrorLog(ex);
                                errorMessage.put("OBJID", Long.toString(module.getModuleId())).put("STATUS", 2).put("IMPORTTYPE", module.getImportType()).put("REASON", "zrpt.unknown.js.error");
                            }
                            outputArray.put(errorMessage);
                        }
                    }
                }finally {
                    // Every entry is deleted once the group's uploads finish, even if an upload
                    // throws. A failed delete is only logged and does not stop the remaining
                    // deletes.
                    fileList.forEach((key, value) -> {
                        try {
                            FileUtil.deleteFileIfExists(String.valueOf(value));
                        } catch (Exception ex) {
                            LOGGER.log(Level.SEVERE,"Exception occurred while deleting the file :: {0}",value);
                        }
                    });
                }
            }
        }
        return outputArray;
    }

    /**
     * Sampling variant for a group: the dump is limited to processDocSize documents, and the CSV
     * files are left for the caller.
     */
    public HashMap<String, Object> normTableAndGetSampleData(String sourceTableName, SQLCredential sqlCre, List<DBModule> dbModules) throws Exception {
        return processDocAndGetCSVFile(sourceTableName, sqlCre, dbModules, false);
    }

}
