/*
 * Base for file tasks that carry their data source inside the task message. The building
 * constructors serialize a FileDataSource into the message, and subclasses rebuild it from that
 * message when they run.
 */
package com.zoho.agent.datasource.file.task;

import com.zoho.agent.datasource.file.FileDataSource;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.intrface.AbstractAgentTask;
import com.zoho.agent.framework.task.intrface.AgentTask;

public abstract class AbstractFileTask extends AbstractAgentTask {

	public AbstractFileTask(long agentId, FileDataSource fileDataSource) {
		super(agentId, AgentTask.TaskCategory.NORMAL_TASK);
		this.taskMessage.setJSONObject("FILEDATASOURCE", fileDataSource.getJSONObject());
		// The file type is also written as a plain param, where it can be read without parsing the
		// data source JSON.
		this.taskMessage.setParam("filetype", fileDataSource.getFileCredential().getFileType());
	}

	public AbstractFileTask(long agentId, long zsoId, FileDataSource fileDataSource) {
		super(agentId, zsoId, AgentTask.TaskCategory.NORMAL_TASK);
		this.taskMessage.setJSONObject("FILEDATASOURCE", fileDataSource.getJSONObject());
		this.taskMessage.setParam("filetype", fileDataSource.getFileCredential().getFileType());
	}

	public AbstractFileTask(AgentTaskMessage taskMessage) {
		super(taskMessage);
	}

	public FileDataSource getFileDataSource() {
		// Each call wraps the stored JSON in a new FileDataSource.
		return new FileDataSource(taskMessage.getJsonObject("FILEDATASOURCE"));
	}

}
