/*
 * Sends the server a single notice that an agent update failed, and logs success when the reply
 * header contains an agentKey.
 */
package com.zoho.agent.system.task;

import com.zoho.agent.framework.ZAClient;
import com.zoho.agent.framework.communication.AbstractAgentDataSender;
import com.zoho.agent.utils.AgentAPI;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentUpdateFailureNotifier extends AbstractAgentDataSender {

    private final static Logger LOGGER = Logger.getLogger(AgentUpdateFailureNotifier.class.getName());

    public AgentUpdateFailureNotifier() {
        url = url + AgentAPI.AGENT_UPDATE_FAILURE_NOTIFIER.getUrl();
    }

    @Override
    protected void transferData() throws Exception {
        LOGGER.log(Level.INFO, "Updating failure notification for agent update");
        paramValues = getZRAgentUpdateFailureParamMap();
        // The request is not retried, and nothing is done on a missing agentKey. Exceptions from
        // the call propagate out of transferData.
        HashMap headerMap = (HashMap) ZAClient.getInstance().notifyUpdateFailure(url, paramValues, headersPair).get("RESPONSE_HEADER");
        String agentUid = (String) headerMap.get("agentKey");
        if(agentUid != null) {
            LOGGER.log(Level.INFO, "Agent Update failure notification is done successfully");
        }
    }
}
