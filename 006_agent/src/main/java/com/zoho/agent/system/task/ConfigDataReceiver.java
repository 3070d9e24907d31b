/*
 * Downloads the agent's configuration and retries on failure. The first success outside update
 * mode starts the task executor and the repeating AgentStatusCheck, plus AgentMonitorDataSender
 * when ENABLEMONITORTHREAD is true. Any tasks sent with the configuration are dispatched through
 * AgentStatusCheck.processTask. Responses with code 401 or 422 shut the agent down.
 */
package com.zoho.agent.system.task;

import com.zoho.agent.framework.AgentTaskExecutor;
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

public class ConfigDataReceiver extends AbstractAgentDataSender {

    private static final Logger LOGGER = Logger.getLogger(ConfigDataReceiver.class.getName());
    /**
     * When true, the fetch refreshes the configuration only and never starts the services.
     */
    public boolean updateConfig = false;
    /**
     * Keeps the executor and schedulers from being started a second time if processConfigData
     * succeeds again on this instance.
     */
    private boolean servicesStarted = false;

    ConfigDataReceiver() {
        url = url + AgentAPI.CONFIG_DATA_RECEIVER.getUrl();
    }

    ConfigDataReceiver(boolean action) {
        this();
        updateConfig = action;
    }

    @Override
    protected void transferData() throws Exception {
        LOGGER.log(Level.INFO, "[ ConfigDataReceiver ] Configuration - Started ]");
        long startTime = System.currentTimeMillis();
        // The loop ends only on success, or when more than 7,200,000 ms (two hours) have passed.
        // The elapsed time is checked only after a failure, so with 30 s pauses there are about
        // 240 attempts before it gives up.
        while (true) {
            try {
                processConfigData();
                break;
            } catch (Exception e) {
                String msg = e.getMessage();
                LOGGER.log(Level.SEVERE, "ConfigDataReceiver processConfigData failed. Exception: {0} Retrying after 30 sec.", msg);
                // The status code is found only by searching the exception message text, so the
                // message must contain "HttpStatusCode 401" or "HttpStatusCode 422".
                if (msg != null && (msg.contains("HttpStatusCode 401") || msg.contains("HttpStatusCode 422"))) {
                    LOGGER.log(Level.SEVERE, "ConfigDataReceiver processConfigData received responseCode: 401/422. Going to shutdown the agent", e);
                    AgentUtils.shutDownAgentOnError();
                } else {
                    Thread.sleep(30000);
                }
                if ((System.currentTimeMillis() - startTime) > (2 * 60 * 60 * 1000)) {
                    break;
                }
            }
        }
    }

    private void processConfigData() throws Exception {
        paramValues = getConfigDataReceiverParamsMap();
        ZAClient zaClient = ZAClient.getInstance();
        HashMap respObj = zaClient.configDataReceiver(url, paramValues, headersPair);
        HashMap headerMap = (HashMap) respObj.get("RESPONSE_HEADER");
        // A missing agentKey is turned into an exception so that the retry loop in transferData
        // handles it.
        if (headerMap.get("agentKey") != null) {
            String rspDataString = (String) respObj.get("RESPONSE_STRING");
            LOGGER.log(Level.INFO, "[ ConfigDataReceiver ] Configuration - Success ] Response String Length : {0}", rspDataString.length());
            LOGGER.log(Level.INFO, "[ ConfigDataReceiver ] From updateConfig :  {0}", updateConfig);
            String updateProp = (String) headerMap.get("UPDATEPROP");
            // UPDATEPROP=true skips starting the services, even on the first fetch.
            if (updateProp != null && updateProp.equals("true")) {
                LOGGER.log(Level.INFO, "[ ConfigDataReceiver ] UPDATEPROP :  {0}", updateProp);
            } else if (!updateConfig && !servicesStarted) {
                LOGGER.log(Level.INFO, "[ ConfigDataReceiver ][ Starting WMS Connection ]");
                AgentTaskExecutor.initialize();
                initiateStatusUpdater();
                if (Boolean.parseBoolean(AgentConstants.getAgentConfig().getProperty("ENABLEMONITORTHREAD"))) {
                    initiateMonitorThread();
                }
                servicesStarted = true;
            }

            // Tasks are dispatched in every success branch, whether or not services were started.
            if (headerMap.get("AGENT_TASK_AVALABLE") != null && headerMap.get("AGENT_TASK_AVALABLE").equals("true")) {
                AgentStatusCheck.processTask(rspDataString);
            }
        } else {
            throw new Exception("Agentuid is null.");
        }
    }

    /**
     * The first run is immediate, and the period is PROBE_STATUS_UPDATE_TIME in seconds; "30"
     * gives 30000 ms. A missing or non-numeric value makes parseLong throw, which is only logged,
     * so no status checks are scheduled.
     */
    public void initiateStatusUpdater() {
        try {
            Scheduler.getInstance().scheduleRepetitiveTask(new AgentStatusCheck(), TimeUnit.SECONDS.toMillis(0), TimeUnit.SECONDS.toMillis(Long.parseLong(AgentConstants.getAgentConfig().getProperty("PROBE_STATUS_UPDATE_TIME"))));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while creating the schedular for the status update", e);
        }
    }

    /**
     * The first run is after 60 s, and the period is MONITORTHREADTIME seconds. A bad value is
     * logged and the monitor is not scheduled.
     */
    public void initiateMonitorThread() {
        try {
            Scheduler.getInstance().scheduleRepetitiveTask(new AgentMonitorDataSender(), TimeUnit.SECONDS.toMillis(60), TimeUnit.SECONDS.toMillis(Long.parseLong(AgentConstants.getAgentConfig().getProperty("MONITORTHREADTIME"))));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[ Error occurred in starting monitor Thread ]", e);
        }
    }

}
