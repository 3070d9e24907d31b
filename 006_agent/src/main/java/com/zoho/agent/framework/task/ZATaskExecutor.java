package com.zoho.agent.framework.task;

import com.zoho.agent.datasource.sql.DBDataSource;

import org.json.JSONObject;

/**
 * Base class for executors that run a task against a database data source.
 */
public abstract class ZATaskExecutor {
    protected DBDataSource dbDataSource;

    protected ZATaskExecutor(DBDataSource dbDataSource) {
        this.dbDataSource = dbDataSource;
    }

    /**
     * Returns the raw result JSON; AbstractDBTask reads only its optional RESPONSEJSONARRAY key.
     */
    public abstract JSONObject executeTask() throws Exception;
}
