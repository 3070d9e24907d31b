/*
 * Holds the size cap for a dumped document file: the DOC_MAX_FILE_SIZE config value, or 10 GiB
 * when it is unset.
 */
package com.zoho.agent.datasource.sql.task.nosql;

import com.zoho.agent.utils.AgentConstants;

public interface NoSQLConstants {
    String DOC_MAX_FILE_SIZE = "DOC_MAX_FILE_SIZE";
    long MAX_FILESIZE_VALUE = AgentConstants.getAgentConfig().getProperty(DOC_MAX_FILE_SIZE) != null ? Long.parseLong(AgentConstants.getAgentConfig().getProperty(DOC_MAX_FILE_SIZE)) : 10*1024*1024*1024L; //10GB max size
}
