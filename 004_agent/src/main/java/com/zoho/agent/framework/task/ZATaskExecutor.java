/*
 * Base for task executors that hold a task ID, a DBDataSource and an optional server host, and
 * return their result as JSON from executeTask.
 */
package com.zoho.agent.framework.task;

import com.zoho.agent.datasource.sql.DBDataSource;

import org.json.JSONObject;

public abstract class ZATaskExecutor {
	protected String taskId;
	protected String serverHost= null;
	protected DBDataSource dbDataSource;
	
	protected ZATaskExecutor(String taskId, DBDataSource dbDataSource,String serverHost) {
		this.taskId = taskId;
		this.dbDataSource = dbDataSource;
		this.serverHost=serverHost;
	}
	
	
	/**
	 * Leaves serverHost null.
	 */
	protected ZATaskExecutor(String taskId, DBDataSource dbDataSource) {
		this.taskId = taskId;
		this.dbDataSource = dbDataSource;
	}
	
	
	public abstract JSONObject executeTask() throws Exception;
}
