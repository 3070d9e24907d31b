/*
 * Selects the NoSQL operations class for the data source's credential and runs its connection
 * test. It wraps the result as {RESPONSEJSONARRAY: [{ISCONNECTIONSUCCESSFUL: bool}]}. An
 * unsupported task makes requireNonNull throw a NullPointerException instead of returning a
 * result.
 */
package com.zoho.agent.datasource.sql.task.nosql;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.framework.task.ZATaskExecutor;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class TestConnectionTaskForNoSQL extends ZATaskExecutor {

    public TestConnectionTaskForNoSQL(DBDataSource dbDataSource) {
        super(dbDataSource);
    }

    @Override
    public JSONObject executeTask() throws Exception {
        NoSQLOperations noSQLOperations = NoSQLApi.getInstanceForNoSQLOperations(dbDataSource.getSQLCredential());
        boolean isConnectionSuccess = Objects.requireNonNull(noSQLOperations).testConnection(dbDataSource.getSQLCredential());
        return new JSONObject().put("RESPONSEJSONARRAY", new JSONArray().put(new JSONObject().put("ISCONNECTIONSUCCESSFUL", isConnectionSuccess)));
    }
}
