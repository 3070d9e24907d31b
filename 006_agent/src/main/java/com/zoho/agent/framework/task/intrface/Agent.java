/*
 * Contract for something that runs AgentTasks and reports its id and whether it runs them locally.
 */
package com.zoho.agent.framework.task.intrface;

public interface Agent {

    AgentTaskResponse executeTask(AgentTask agentTask);

    long getAgentId();

    boolean isLocalAgent();
}
