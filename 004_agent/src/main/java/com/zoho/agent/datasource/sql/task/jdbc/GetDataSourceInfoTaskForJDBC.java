/*
 * Reports the database version of the configured JDBC source: it opens a connection, asks
 * SQLSource for the version and wraps it as RESPONSEJSONARRAY[0].DATASOURCEINFO.DATABASEVERSION.
 */
package com.zoho.agent.datasource.sql.task.jdbc;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.SQLSource;
import com.zoho.agent.framework.task.ZATaskExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDataSourceInfoTaskForJDBC extends ZATaskExecutor implements DBConstants {

    public GetDataSourceInfoTaskForJDBC(String taskId, DBDataSource dbDataSource){
        super(taskId, dbDataSource);
    }

    @Override
    public JSONObject executeTask() throws Exception {

        final SQLSource sql = SQLSource.getInstance(dbDataSource.getSQLCredential());
        try {

            sql.setConnection();

            final String databaseVersion = sql.getDatabaseVersion(null);

            final JSONObject dataSourceInfo = new JSONObject().put("DATABASEVERSION", databaseVersion);
            final JSONArray dataSourceInfoArray = new JSONArray().put(new JSONObject().put("DATASOURCEINFO", dataSourceInfo));

            return new JSONObject().put("RESPONSEJSONARRAY", dataSourceInfoArray);

        } finally {
            // The connection is closed even when the version lookup throws.
            sql.closeConnection();
        }
    }
}
