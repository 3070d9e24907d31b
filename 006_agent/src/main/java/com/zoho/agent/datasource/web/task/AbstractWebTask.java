/*
 * Base for agent tasks that carry a web data source inside their task message. Constructors that
 * take a WebDataSource store its JSON under the WEBDATASOURCE key, and getWebDataSource rebuilds a
 * new WebDataSource from that key on each call, so subclasses read their settings from the message
 * and not from a field.
 */
package com.zoho.agent.datasource.web.task;

import com.zoho.agent.datasource.web.WebDataSource;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.intrface.AbstractAgentTask;
import com.zoho.agent.framework.task.intrface.AgentTask;

public abstract class AbstractWebTask extends AbstractAgentTask {

    protected AbstractWebTask(AgentTaskMessage taskMessage) {
        super(taskMessage);
    }

    protected AbstractWebTask(long agentId, WebDataSource webDataSource) {
        super(agentId, AgentTask.TaskCategory.NORMAL_TASK);
        // The key must match the one read back in getWebDataSource.
        this.taskMessage.setJSONObject("WEBDATASOURCE", webDataSource.getJSONObject());
    }

    protected AbstractWebTask(long agentId, long zsoId, WebDataSource webDataSource) {
        super(agentId, zsoId, AgentTask.TaskCategory.NORMAL_TASK);
        this.taskMessage.setJSONObject("WEBDATASOURCE", webDataSource.getJSONObject());
    }

    public WebDataSource getWebDataSource() {
        return new WebDataSource(this.taskMessage.getJsonObject("WEBDATASOURCE"));
    }
}
