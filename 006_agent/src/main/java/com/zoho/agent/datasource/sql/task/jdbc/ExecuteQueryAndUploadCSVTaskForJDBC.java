/*
 * Runs each module's select query against the configured SQL source and uploads the result,
 * collecting one upload result per module. executeTask builds the SQLSource from the data source's
 * credential and hands it to processDBModulesAndPushDataToZR.
 */
package com.zoho.agent.datasource.sql.task.jdbc;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.SQLSource;
import com.zoho.agent.framework.task.ZATaskExecutor;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExecuteQueryAndUploadCSVTaskForJDBC extends ZATaskExecutor implements DBConstants {
    private static final Logger LOGGER = Logger.getLogger(ExecuteQueryAndUploadCSVTaskForJDBC.class.getName());

    public ExecuteQueryAndUploadCSVTaskForJDBC(final DBDataSource dbDataSource) {
        super(dbDataSource);
    }

    @Override
    public JSONObject executeTask() throws Exception {

        return processDBModulesAndPushDataToZR(SQLSource.getInstance(dbDataSource.getSQLCredential()));
    }

    private JSONObject processDBModulesAndPushDataToZR(final SQLSource sql) throws Exception {
        final JSONArray outputArray = new JSONArray();
        // Results keep the order of getDbModules; a data source with no modules yields an empty
        // RESULT array but still reports CONNECTIONID.
        for (final DBModule dbModule : dbDataSource.getDbModules()) {
            // Each call gets the module's query, import settings, target table, module id and
            // import type plus the data source's ZR credential and database type.
            outputArray.put(
                    sql.executeQueryAndUploadData(dbModule.getSelectQuery(sql), dbModule.getImportParams(), dbDataSource.getZRCredential(),
                            dbDataSource.getSQLCredential().getDatabaseType(), dbModule.getTableNameInReports(),
                            dbModule.getModuleId(), dbModule.getImportType()));
        }
        return new JSONObject().put("RESULT", outputArray).put("CONNECTIONID", dbDataSource.getConnectionId());
    }
}
