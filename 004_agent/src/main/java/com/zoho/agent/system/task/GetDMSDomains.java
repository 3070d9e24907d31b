/*
 * Fetches the domain value from the server, stores it in AgentConstants, and then schedules
 * ConfigDataReceiver to run one second later. transferData retries every five seconds, with no
 * limit, until both steps finish without an exception. A "notfound" status gets one immediate
 * retry per process before the agent is shut down.
 */
package com.zoho.agent.system.task;

import com.zoho.agent.framework.Scheduler;
import com.zoho.agent.framework.ZAClient;
import com.zoho.agent.framework.communication.AbstractAgentDataSender;
import com.zoho.agent.utils.AgentAPI;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentUtils;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GetDMSDomains extends AbstractAgentDataSender {

    private static final Logger LOGGER = Logger.getLogger(GetDMSDomains.class.getName());
    /**
     * Static and never reset, so only the first "notfound" reply in the process is retried; any
     * later one leads to shutdown.
     */
    private static int retryCount = 0;

    public GetDMSDomains() {
        url = url + AgentAPI.GET_DMS_DOMAIN.getUrl();
    }

    @Override
    protected void transferData() throws Exception {
        LOGGER.log(Level.INFO, "[ GETDMSDOMAIN ] [ Fetching DMS Domain ]");
        while (true) {
            try {
                fetchDomain();
                getConfigData();
                return;
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "[ Failed while fetching the DMS domain ] ", ex);
                Thread.sleep(5000L);
                LOGGER.log(Level.WARNING, "[ Retrying to fetch the DMS domain ]");
            }
        }
    }

    private void fetchDomain() throws Exception {
        paramValues = getZRAgentGetDmsDomainsParamMap();
        HashMap headerMap = ZAClient.getInstance().getDMSDomains(url, paramValues);
        // Success needs both status "success" and a non-null agentKey; the response body itself
        // becomes the domain string.
        if (((HashMap) headerMap.get("RESPONSE_HEADER")).get("status").equals("success") && ((HashMap) headerMap.get("RESPONSE_HEADER")).get("agentKey") != null) {
            LOGGER.log(Level.INFO, "[ GETDMSDOMAIN ] Fetched DMS Domain]");
            AgentConstants.setDmsDomain((String) headerMap.get("RESPONSE_STRING"));
            LOGGER.log(Level.INFO, AgentConstants.getDmsDomain());
        } else {
            LOGGER.log(Level.WARNING, "Error while fetching the DMS domain.");
            if (((HashMap) headerMap.get("RESPONSE_HEADER")).get("status").equals("notfound")) {
                if (retryCount++ == 0) {
                    // Recursive retry. Because retryCount is already 1, a second "notfound" takes
                    // the shutdown branch instead of recursing again.
                    fetchDomain();
                    LOGGER.log(Level.WARNING, "Retry for fetching the DMS domain.");
                } else {
                    LOGGER.log(Level.SEVERE, "Agent not present. Going to shutdown the agent.");
                    AgentUtils.shutDownAgentOnError();
                }
            } else {
                // Other statuses only log and return normally, so transferData still goes on to
                // schedule the configuration fetch.
                LOGGER.log(Level.WARNING, "Error occured while fetching the DMS domain.");
            }
        }
    }

    private void getConfigData() {
        Scheduler.getInstance().scheduleOneTimeTask(new ConfigDataReceiver(), TimeUnit.SECONDS.toMillis(1));
    }
}
