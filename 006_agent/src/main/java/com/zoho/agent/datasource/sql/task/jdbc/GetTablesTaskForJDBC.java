/*
 * Lists the tables of the connected database and returns them in batches. executeTask opens a
 * connection, fetches table metadata and passes it to batchResultSet, which groups table names,
 * plus schema names when required, into objects keyed by CATALOG and the database name. For MySQL
 * and MariaDB the first lookup passes true and, if it yields nothing, is repeated with false; an
 * empty result then raises NO_TABLES_FOUND, as it does at once for other database types.
 */
package com.zoho.agent.datasource.sql.task.jdbc;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.SQLSource;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.utils.AgentConstants;

import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTablesTaskForJDBC extends ZATaskExecutor implements DBConstants {
    private static final Logger LOGGER = Logger.getLogger(GetTablesTaskForJDBC.class.getName());

    public GetTablesTaskForJDBC(final DBDataSource dbDataSource) {
        super(dbDataSource);
    }

    @Override
    public JSONObject executeTask() throws Exception {
        ResultSet rs = null;
        final SQLSource sql = SQLSource.getInstance(dbDataSource.getSQLCredential());
        final SQLCredential sqlCre = dbDataSource.getSQLCredential();
        try {
            sql.setConnection();
            final String databaseType = sqlCre.getDatabaseType();
            rs = sql.getTablesFromConnection(sqlCre.getDbName(), databaseType.equals("MySQL") || databaseType.equals("MariaDB"));
            JSONArray responseArray = batchResultSet(rs, sqlCre.getDbName(), sql.getCatalog(), sqlCre.getSchemaReq());
            if (responseArray.length() == 0) {
                if (databaseType.equals("MySQL") || databaseType.equals("MariaDB")) {
                    rs = sql.getTablesFromConnection(sqlCre.getDbName(), false);
                    responseArray = batchResultSet(rs, sqlCre.getDbName(), sql.getCatalog(), sqlCre.getSchemaReq());
                    if (responseArray.length() == 0) {
                        throw new ZRAgentException(ZRAgentErrorCodes.NO_TABLES_FOUND, null, null);
                    }
                } else {
                    throw new ZRAgentException(ZRAgentErrorCodes.NO_TABLES_FOUND, null, null);
                }
            }

            return new JSONObject().put("RESPONSEJSONARRAY", responseArray);
        } finally {
            // The result set from the last lookup is closed first, and a failure there is only
            // logged so closeConnection still runs.
            if (rs != null) {
                try {
                    rs.close();
                } catch (final Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception in closing resultset");
                }
            }
            sql.closeConnection();
        }
    }

    /**
     * TABLE_LIMIT_PER_BATCH and TABLELISTCOUNT must be integer strings in the agent config, or
     * Integer.parseInt throws NumberFormatException before any row is read.
     */
    private JSONArray batchResultSet(final ResultSet rs, final String dbname, final String catalog, final Boolean isSchemaReq) throws Exception {
        final JSONArray batchTaskResponse = new JSONArray();
        JSONArray tablesWithSchemaArr = new JSONArray();
        final int tableCountPerBatch = Integer.parseInt(AgentConstants.getAgentConfig().getProperty("TABLE_LIMIT_PER_BATCH"));
        final boolean restrictTableList = Boolean.parseBoolean(AgentConstants.getAgentConfig().getProperty("RESTRICTTABLELIST"));
        final int tableListCount = Integer.parseInt(AgentConstants.getAgentConfig().getProperty("TABLELISTCOUNT"));
        // Counts rows only while RESTRICTTABLELIST is true, because the short-circuit && below
        // skips the increment otherwise.
        int tableCount = 0;
        while (rs.next()) {
            final JSONObject tableWithSchema = new JSONObject();
            if (isSchemaReq) {
                tableWithSchema.put("SCH_NAME", rs.getString("TABLE_SCHEM"));
            }
            tableWithSchema.put("TBL_NAME", rs.getString("TABLE_NAME"));
            tablesWithSchemaArr.put(tableWithSchema);
            // Flush the current batch when it is full or the configured table limit is reached
            if ((restrictTableList && ++tableCount == tableListCount) || tablesWithSchemaArr.length() == tableCountPerBatch) {
                batchTaskResponse.put(new JSONObject().put("CATALOG", catalog).put(dbname, tablesWithSchemaArr));
                tablesWithSchemaArr = new JSONArray();
                if (tableCount == tableListCount && restrictTableList) {
                    break;
                }
            }
        }
        // Emits the last partial batch; with no rows at all the returned array is empty, which
        // executeTask treats as no tables found.
        if (tablesWithSchemaArr.length() > 0) {
            final JSONObject singleResponseJson = new JSONObject().put("CATALOG", catalog).put(dbname, tablesWithSchemaArr);
            batchTaskResponse.put(singleResponseJson);
        }
        return batchTaskResponse;
    }
}
