/*
 * Returns the table metadata that the store-specific operations build for the data source, wrapped
 * as the single element of a response array.
 */
package com.zoho.agent.datasource.sql.task.nosql.task;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.task.nosql.NoSQLApi;
import com.zoho.agent.datasource.sql.task.nosql.NoSQLOperations;
import com.zoho.agent.framework.task.ZATaskExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTableMetaTaskForNoSQL extends ZATaskExecutor {
    public GetTableMetaTaskForNoSQL(String taskId, DBDataSource dbDataSource) {
        super(taskId, dbDataSource);
    }

    @Override
    public JSONObject executeTask() throws Exception {
        NoSQLOperations noSQLOperations = NoSQLApi.getInstanceForNoSQLOperations(dbDataSource.getSQLCredential());
        // The operations are looked up from the credential alone, while getTableMeta receives the
        // whole data source.
        return new JSONObject().put("RESPONSEJSONARRAY", new JSONArray().put(noSQLOperations.getTableMeta(dbDataSource)));
    }
}
