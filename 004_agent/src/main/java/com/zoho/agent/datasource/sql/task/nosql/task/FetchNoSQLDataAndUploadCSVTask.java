/*
 * Runs the full NoSQL fetch for one connection. The operations chosen by the credential normalize
 * the source's JSON documents and upload the resulting files to the given server host. The outcome
 * is returned under RESULT, together with the data source's CONNECTIONID.
 */
package com.zoho.agent.datasource.sql.task.nosql.task;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.task.nosql.NoSQLApi;
import com.zoho.agent.framework.task.ZATaskExecutor;

import java.util.Objects;

import org.json.JSONObject;

public class FetchNoSQLDataAndUploadCSVTask extends ZATaskExecutor implements DBConstants{

    public FetchNoSQLDataAndUploadCSVTask(String taskId, DBDataSource dbDataSource, String serverHost){
        super(taskId, dbDataSource, serverHost);
    }

    @Override
    public JSONObject executeTask() throws Exception {
        return new JSONObject()
                .put("RESULT", Objects.requireNonNull(NoSQLApi.getInstanceForNoSQLOperations(dbDataSource.getSQLCredential())).normalizeJsonAndUploadFiles(taskId, dbDataSource, serverHost))
                .put("CONNECTIONID", dbDataSource.getConnectionId());
    }
}
