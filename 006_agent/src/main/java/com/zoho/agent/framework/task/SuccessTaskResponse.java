/*
 * Response for successful tasks; the task constructor sets status SUCCESS.
 */
package com.zoho.agent.framework.task;

import com.zoho.agent.framework.task.intrface.AgentTask;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;

/**
 * Response class for the success tasks
 */
public class SuccessTaskResponse extends AbstractAgentTaskResponse {

    public SuccessTaskResponse(AgentTask agentTask) {
        super(agentTask, Status.SUCCESS);
    }

    /**
     * Keeps the parsed status, so deserialized CONTINUE responses also use this class.
     */
    public SuccessTaskResponse(String json) {
        super(json);
    }
}
