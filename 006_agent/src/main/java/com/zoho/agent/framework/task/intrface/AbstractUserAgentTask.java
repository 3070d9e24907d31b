/*
 * Adds no behaviour to AbstractAgentTask. Its constructors pass straight through, so subclasses
 * get the default request type and response handler set there, or keep an existing message as is.
 */
package com.zoho.agent.framework.task.intrface;

import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.framework.task.AgentTaskMessage;

public abstract class AbstractUserAgentTask extends AbstractAgentTask {

    public AbstractUserAgentTask(long agentId, TaskCategory taskCategory) throws ZRAgentException {
        super(agentId, taskCategory);
    }

    public AbstractUserAgentTask(long agentId, long zsoId, TaskCategory taskCategory) throws ZRAgentException {
        super(agentId, zsoId, taskCategory);
    }

    public AbstractUserAgentTask(AgentTaskMessage taskMessage) {
        super(taskMessage);
    }
}
