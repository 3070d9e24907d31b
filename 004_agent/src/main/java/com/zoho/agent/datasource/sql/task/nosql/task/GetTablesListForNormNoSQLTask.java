/*
 * Lists the tables produced by normalizing a NoSQL source. The metadata is built by the
 * store-specific operations from the data source, and the tables are returned in batches keyed to
 * the first module's table.
 */
package com.zoho.agent.datasource.sql.task.nosql.task;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.task.nosql.NoSQLApi;
import com.zoho.agent.datasource.sql.task.nosql.mongodb.MongoConstants;
import com.zoho.agent.datasource.sql.task.nosql.mongodb.MongoErrorCodes;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.jsonparser.json.components.ZJSONMetaData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GetTablesListForNormNoSQLTask extends ZATaskExecutor implements MongoErrorCodes, MongoConstants {
    public GetTablesListForNormNoSQLTask(String taskId, DBDataSource dbDataSource) {
        super(taskId, dbDataSource);
    }

    @Override
    public JSONObject executeTask() throws Exception {
        ZJSONMetaData meta = NoSQLApi.getInstanceForNoSQLOperations(dbDataSource.getSQLCredential()).getNormTableMeta(dbDataSource);

        List<String> collectionList = new ArrayList<>(meta.getTablesList());

        // No normalized tables means there is nothing to offer. MONGODB_EMPTY_COLLECTION is thrown
        // whatever the store type.
        if((collectionList).isEmpty()) {
            throw new ZRAgentException(MONGODB_EMPTY_COLLECTION, null, null);
        }

        // Only the first module's table name is passed. An empty module list would make get(0)
        // throw IndexOutOfBoundsException.
        return new JSONObject().put("RESPONSEJSONARRAY", NoSQLApi.batchNormTableList(meta, dbDataSource.getDbModules().get(0).getTableName()));
    }
}
