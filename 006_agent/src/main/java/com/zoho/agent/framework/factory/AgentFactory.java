package com.zoho.agent.framework.factory;

import com.zoho.agent.LocalAgent;
import com.zoho.agent.RemoteAgent;
import com.zoho.agent.framework.task.intrface.Agent;

/**
 * Factory class for creating Agent objects.
 */
public class AgentFactory {

    /**
     * Creates an instance of {@link Agent} for the given agent id.
     * @param agentId
     * @return Agent
     */
    public static Agent getAgent(long agentId) {
        // Zero or negative ids give a local agent; any positive id gives a remote agent bound to
        // that id.
        return (agentId <= 0) ? new LocalAgent() : new RemoteAgent(agentId);
    }
}
