/*
 * Tests whether the configured JDBC source accepts a connection and returns the boolean from
 * SQLSource.testConnection as RESPONSEJSONARRAY[0].ISCONNECTIONSUCCESSFUL.
 */
package com.zoho.agent.datasource.sql.task.jdbc;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.SQLSource;
import com.zoho.agent.framework.task.ZATaskExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

public class TestConnectionTaskForJDBC extends ZATaskExecutor {

    public TestConnectionTaskForJDBC(String taskId, DBDataSource dbDataSource) {
        super(taskId, dbDataSource);
    }

    @Override
    public JSONObject executeTask() throws Exception {

        final SQLSource sql = SQLSource.getInstance(dbDataSource.getSQLCredential());

        // The result of testConnection is passed through as is, and any exception it throws
        // reaches the caller.
        final JSONArray response = new JSONArray().put(new JSONObject().put("ISCONNECTIONSUCCESSFUL", sql.testConnection()));
        return new JSONObject().put("RESPONSEJSONARRAY", response);

    }
}
