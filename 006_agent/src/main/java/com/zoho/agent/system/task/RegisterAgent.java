/*
 * Registers the agent with the server and stores the returned agentKey as AGENTUID. The key goes
 * into the current config, into the properties re-read from the server conf file (which become the
 * agent config), and into the AGENTID system property. It then schedules GetDMSDomains a second
 * later, which in turn schedules ConfigDataReceiver, which starts the repeating AgentStatusCheck.
 * A missing key or any exception shuts the agent down.
 */
package com.zoho.agent.system.task;

import com.zoho.agent.framework.Scheduler;
import com.zoho.agent.framework.ZAClient;
import com.zoho.agent.framework.communication.AbstractAgentDataSender;
import com.zoho.agent.utils.AgentAPI;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RegisterAgent extends AbstractAgentDataSender {

    private final static Logger LOGGER = Logger.getLogger(RegisterAgent.class.getName());

    public RegisterAgent() {
        url = url + AgentAPI.REGISTER_AGENT.getUrl();
    }

    @Override
    protected void transferData() throws Exception {
        try {
            paramValues = getRegisterAgentParamsMap();
            LOGGER.log(Level.INFO, "[ Registering Probe ] ");
            HashMap headerMap = ZAClient.getInstance().registerAgent(url, paramValues, headersPair);
            // Here agentKey is read from the returned map directly, not from a RESPONSE_HEADER
            // entry.
            String agentUid = (String) headerMap.get("agentKey");
            if (agentUid != null) {
                LOGGER.log(Level.INFO, "[ Registering Probe - Success ] ");
                postRegistrationActions(agentUid);
            } else {
                LOGGER.log(Level.SEVERE, "[ Registering Probe - Failed ] ");
                LOGGER.log(Level.SEVERE, "[ Registering Probe Header- headersPair ] :: {0}", Arrays.toString(headersPair));
                AgentUtils.shutDownAgentOnError();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[ Registering Probe - Failed In Exception Block ]", e);
            AgentUtils.shutDownAgentOnError();
        }
    }

    private void postRegistrationActions(String agentUid) {
        LOGGER.log(Level.INFO, "[ ==== Post Registration Actions ==== ]");
        AgentConstants.getAgentConfig().setProperty("AGENTUID", agentUid);
        // The uid is also put into the freshly read file properties, so the config installed next
        // still carries AGENTUID.
        Properties prop = AgentUtils.readPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE);
        prop.setProperty("AGENTUID", agentUid);
        AgentConstants.setAgentConfig(prop);
        System.setProperty("AGENTID", agentUid);
        initiateGetDMSDomainThread();
        LOGGER.log(Level.INFO, "[ ==== Post Registration Actions Completed ==== ]");
    }

    private void initiateGetDMSDomainThread() {
        Scheduler.getInstance().scheduleOneTimeTask(new GetDMSDomains(), TimeUnit.SECONDS.toMillis(1));
    }
}
