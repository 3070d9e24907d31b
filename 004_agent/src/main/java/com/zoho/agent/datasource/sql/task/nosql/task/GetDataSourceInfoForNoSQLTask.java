/*
 * Reports the version of a NoSQL database. The credential selects the store-specific operations,
 * and those operations are then asked for the server version using the same credential.
 */
package com.zoho.agent.datasource.sql.task.nosql.task;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.datasource.sql.task.nosql.NoSQLApi;
import com.zoho.agent.datasource.sql.task.nosql.NoSQLOperations;
import com.zoho.agent.datasource.sql.task.nosql.mongodb.MongoConstants;
import com.zoho.agent.datasource.sql.task.nosql.mongodb.MongoErrorCodes;
import com.zoho.agent.framework.task.ZATaskExecutor;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDataSourceInfoForNoSQLTask extends ZATaskExecutor implements MongoErrorCodes, MongoConstants {
    public GetDataSourceInfoForNoSQLTask(String taskId, DBDataSource dbDataSource) {
        super(taskId, dbDataSource);
    }

    @Override
    public JSONObject executeTask() throws Exception {
        SQLCredential sqlCredential = dbDataSource.getSQLCredential();
        NoSQLOperations noSQLOperations = NoSQLApi.getInstanceForNoSQLOperations(sqlCredential);
        // If no operations instance is found, this throws a NullPointerException before any
        // connection is attempted.
        String databaseVersion = Objects.requireNonNull(noSQLOperations).getDatabaseVersion(sqlCredential);
        JSONObject dataSourceInfo = new JSONObject().put("DATABASEVERSION", databaseVersion);
        // The version is nested twice. RESPONSEJSONARRAY holds one object whose DATASOURCEINFO
        // holds DATABASEVERSION, which keeps the same single-element array shape as the other
        // NoSQL tasks.
        JSONArray dataSourceInfoArray = new JSONArray().put((new JSONObject()).put("DATASOURCEINFO", dataSourceInfo));
        return new JSONObject().put("RESPONSEJSONARRAY", dataSourceInfoArray);
    }
}
