/*
 * Callback that consumes a finished AgentTaskResponse and may throw any exception.
 */
package com.zoho.agent.framework.task.intrface;

public interface AgentTaskResponseHandler {

    void processAgentTaskResponse(AgentTaskResponse response) throws Exception;
}
