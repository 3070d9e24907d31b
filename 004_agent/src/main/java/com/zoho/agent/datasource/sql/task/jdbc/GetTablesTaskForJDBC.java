/*
 * Lists the tables visible through a JDBC connection and returns them in batches. executeTask
 * opens the connection, fetches the table metadata and hands the rows to batchResultSet. That
 * method groups the rows into objects keyed by catalog and database name, capped by the configured
 * batch size and an optional total limit. MySQL and MariaDB get a second fetch with the flag off
 * when the first one yields nothing; otherwise an empty result raises NO_TABLES_FOUND. The result
 * set and connection are closed in finally.
 */
package com.zoho.agent.datasource.sql.task.jdbc;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.SQLSource;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.system.duckdb.AgentConfigCache;

import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTablesTaskForJDBC extends ZATaskExecutor implements DBConstants {

    private static final Logger LOGGER = Logger.getLogger(GetTablesTaskForJDBC.class.getName());

    public GetTablesTaskForJDBC(String taskId, DBDataSource dbDataSource) {
        super(taskId, dbDataSource);
    }

    @Override
    public JSONObject executeTask() throws Exception {
        ResultSet rs = null;
        final SQLSource sql = SQLSource.getInstance(dbDataSource.getSQLCredential());
        final SQLCredential sqlCre = dbDataSource.getSQLCredential();
        try {
            JSONArray responseArray;
            sql.setConnection();
            final String databaseType = sqlCre.getDatabaseType();
            // The boolean flag is true only for MySQL and MariaDB.
            rs = sql.getTablesFromConnection(sqlCre.getDbName(), databaseType.equals("MySQL") || databaseType.equals("MariaDB"));
            responseArray = batchResultSet(rs, sqlCre.getDbName(), sql.getCatalog(), sqlCre.getSchemaReq());
            if (responseArray.length() == 0) {
                // Other database types fail at once. MySQL and MariaDB retry with the flag false
                // and fail only if that fetch is empty too.
                if (!databaseType.equals("MySQL") && !databaseType.equals("MariaDB")) {
                    throw new ZRAgentException(ZRAgentErrorCodes.NO_TABLES_FOUND, null, null);
                } else {
                    rs = sql.getTablesFromConnection(sqlCre.getDbName(), false);
                    responseArray = batchResultSet(rs, sqlCre.getDbName(), sql.getCatalog(), sqlCre.getSchemaReq());
                    if (responseArray.length() == 0) {
                        throw new ZRAgentException(ZRAgentErrorCodes.NO_TABLES_FOUND, null, null);
                    }
                }
            }
            return new JSONObject().put("RESPONSEJSONARRAY", responseArray);
        } finally {
            // A failure while closing the result set is only logged, so closeConnection still
            // runs.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception exception) {
                    LOGGER.log(Level.SEVERE, "Exception in closing resultset");
                }
            }
            sql.closeConnection();
        }
    }

    /**
     * Each batch has the form {"CATALOG": catalog, <dbname>: [tables]}, and each table entry gets
     * SCH_NAME only when isSchemaReq is true.
     */
    private JSONArray batchResultSet(ResultSet rs, String dbname, String catalog, Boolean isSchemaReq) throws Exception {
        final JSONArray batchTaskResponse = new JSONArray();
        JSONArray tablesWithSchemaArr = new JSONArray();
        // All three settings are parsed on every call with no fallback, so a missing or
        // non-numeric value throws before any row is read.
        final int tableCountPerBatch = Integer.parseInt(AgentConfigCache.getConfigProperty("TABLE_LIMIT_PER_BATCH"));
        final boolean restrictTableList = Boolean.parseBoolean(AgentConfigCache.getConfigProperty("RESTRICTTABLELIST"));
        final int tableListCount = Integer.parseInt(AgentConfigCache.getConfigProperty("TABLELISTCOUNT"));
        int tableCount = 0;
        while (rs.next()) {
            final JSONObject tableWithSchema = new JSONObject();
            if (isSchemaReq) {
                tableWithSchema.put("SCH_NAME", rs.getString("TABLE_SCHEM"));
            }
            tableWithSchema.put("TBL_NAME", rs.getString("TABLE_NAME"));
            tablesWithSchemaArr.put(tableWithSchema);
            // Example with a batch size of 2: seven rows yield batches of 2, 2, 2 and 1 tables.
            // With RESTRICTTABLELIST on and TABLELISTCOUNT 5, the fifth row emits a one-table
            // batch and the loop stops, giving 2, 2 and 1.
            if (restrictTableList) {
                tableCount += 1;
                //Stop listing once the configured table limit is reached
                if (tableCount == tableListCount) {
                    batchTaskResponse.put(new JSONObject().put("CATALOG", catalog).put(dbname, tablesWithSchemaArr));
                    tablesWithSchemaArr = new JSONArray();
                    break;
                }
            }
            // This check is reached only when the limit above was not hit, because hitting the
            // limit leaves the loop.
            if (tablesWithSchemaArr.length() == tableCountPerBatch) {
                JSONObject singleResponseJson = new JSONObject().put("CATALOG", catalog).put(dbname, tablesWithSchemaArr);
                batchTaskResponse.put(singleResponseJson);
                tablesWithSchemaArr = new JSONArray();
            }
        }
        //To send response if batch is not exceeded
        if (tablesWithSchemaArr.length() > 0) {
            final JSONObject singleResponseJson = new JSONObject().put("CATALOG", catalog).put(dbname, tablesWithSchemaArr);
            batchTaskResponse.put(singleResponseJson);
        }
        return batchTaskResponse;
    }
}
