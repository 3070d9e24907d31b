/*
 * Defines MongoDB-specific agent error codes, each with a numeric code, a name, a message key and
 * a status of 400. They sit alongside the inherited general agent codes.
 */
package com.zoho.agent.datasource.sql.task.nosql.mongodb;

import com.zoho.agent.exception.errorcode.ZRAgentErrorCode;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;

public interface MongoErrorCodes extends ZRAgentErrorCodes {

    ZRAgentErrorCode NO_COLLECTION_FOUND = new ZRAgentErrorCode(7311, "NO_COLLECTION_FOUND", "zrpt.databasedataerr.js.nocollection.indatasource", 400);
    ZRAgentErrorCode MONGODB_CONNECTIVITY_EXCEPTION = new ZRAgentErrorCode(7312, "MONGODB_CONNECTIVITY_EXCEPTION", "zrpt.mongodb.database.js.connectivityerror", 400);
    ZRAgentErrorCode MONGODB_EMPTY_COLLECTION = new ZRAgentErrorCode(7313, "MONGODB_EMPTY_COLLECTION", "zrpt.databasedataerr.js.emptycollection.indatasource", 400);

}
