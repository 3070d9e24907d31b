/*
 * Holds the document file-size limit, read once at interface initialization: the DOC_MAX_FILE_SIZE
 * setting when present, otherwise a fixed default.
 */
package com.zoho.agent.datasource.sql.task.nosql;

import com.zoho.agent.system.duckdb.AgentConfigCache;

public interface NoSQLConstants {

    String DOC_MAX_FILE_SIZE = "DOC_MAX_FILE_SIZE";
    long MAX_FILESIZE_VALUE = AgentConfigCache.getConfigProperty(DOC_MAX_FILE_SIZE, null) != null ? Long.parseLong(AgentConfigCache.getConfigProperty(DOC_MAX_FILE_SIZE)) : 21474836480L;

}
