/*
 * Lists the collections of a NoSQL data source. The operations implementation is chosen from the
 * credential, and the collection names are grouped into batches under the configured database
 * name.
 */
package com.zoho.agent.datasource.sql.task.nosql.task;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.task.nosql.NoSQLApi;
import com.zoho.agent.datasource.sql.task.nosql.mongodb.MongoConstants;
import com.zoho.agent.datasource.sql.task.nosql.mongodb.MongoErrorCodes;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.framework.task.ZATaskExecutor;

import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class GetNoSQLTableTask extends ZATaskExecutor implements MongoErrorCodes,MongoConstants {

	public GetNoSQLTableTask(DBDataSource task) {
		super(task);
	}

	@Override
	public JSONObject executeTask() throws Exception {
		List<String> collectionList = Objects.requireNonNull(NoSQLApi.getInstanceForNoSQLOperations(dbDataSource.getSQLCredential())).getTableList(dbDataSource);
		// An empty list is an error, not an empty response, so callers never receive an empty
		// batch array.
		if(collectionList.isEmpty()) {
			throw new ZRAgentException(NO_COLLECTION_FOUND, null, null);
		}
		// The database name is read again from the credential to label the batches.
		return new JSONObject().put("RESPONSEJSONARRAY", NoSQLApi.batchTableList(collectionList, dbDataSource.getSQLCredential().getDbName()));
	}
}
