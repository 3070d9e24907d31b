/*
 * Checks the agent's connection health and reports to the server only when a check fails.
 * transferData runs all four checks on a fresh MonitorDMSStatus, and each failing check marks the
 * agent inactive and adds a keyed reason. The combined result is posted to the monitor-status
 * endpoint only when it reads INACTIVE.
 */
package com.zoho.agent.system.task;

import com.zoho.agent.framework.ZAClient;
import com.zoho.agent.framework.communication.AbstractAgentDataSender;
import com.zoho.agent.system.dms.DMSClient;
import com.zoho.agent.system.dms.status.AgentStatus;
import com.zoho.agent.system.dms.status.DMSStatusHandler;
import com.zoho.agent.utils.AgentAPI;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AgentMonitorDataSender extends AbstractAgentDataSender {

    public AgentMonitorDataSender() {
        // Appends the monitor-status path to the base url inherited from the sender.
        url = url + AgentAPI.UPDATE_MONITOR_STATUS.getUrl();
    }

    private static final Logger LOGGER = Logger.getLogger(AgentMonitorDataSender.class.getName());

    @Override
    protected void transferData() throws Exception {
        paramValues = getZRAgentAgentMonitorParamMap();
        JSONObject result = new MonitorDMSStatus().monitorAgent();
        // A healthy agent sends nothing and only logs.
        if (result.getString("AGENTSTATUS").equals("INACTIVE")) {
            paramValues.put("status", result);
            HashMap headerMap = ZAClient.getInstance().updateMonitorStatus(url, paramValues);
            // Success is read from the status entry of the RESPONSE_HEADER map in the client's
            // result.
            if (((HashMap) headerMap.get("RESPONSE_HEADER")).get("status").equals("success")) {
                LOGGER.log(Level.INFO, "[ Monitor ] [ UPDATED SUCCESSFULLY]");
            } else {
                LOGGER.log(Level.SEVERE, "[ Monitor ] [ UPDATE FAILED]");
            }
        } else {
            LOGGER.log(Level.INFO, "[ Monitor ] [ Agent Running successfully]");
        }
    }

    static class MonitorDMSStatus {

        private final JSONObject monitorResult = new JSONObject();
        /**
         * Starts true and is only ever set false, so one failing check is enough to report
         * INACTIVE.
         */
        private boolean agentStatus = true;

        public JSONObject monitorAgent() throws JSONException {
            dmsPingPongMonitor();
            statusCheckCallMonitor();
            agentGetDisconnectMonitor();
            dmsConnectionStateMonitor();
            monitorResult.put("AGENTSTATUS", agentStatus ? "ACTIVE" : "INACTIVE");
            return monitorResult;
        }

        void dmsPingPongMonitor() throws JSONException {
            // Fails once 45000 ms or more have passed since the last pong; for example, a pong
            // 50000 ms ago adds a PINGPONG entry. The message reads the clock again, so its figure
            // can be slightly larger.
            if (System.currentTimeMillis() - DMSStatusHandler.getLastPongTime() >= 45 * 1000L) {
                agentStatus = false;
                String res = "Ping pong didn't happen for " + (System.currentTimeMillis() - DMSStatusHandler.getLastPongTime()) + "ms";
                monitorResult.put("PINGPONG", new JSONObject().put("RESULT", res));
            }
        }

        void statusCheckCallMonitor() throws JSONException {
            // The status check call is allowed a longer gap, 5 * 60 * 1000 = 300000 ms, before it
            // fails.
            if (System.currentTimeMillis() - DMSStatusHandler.getLastStatusCheckTime() >= 5 * 60 * 1000L) {
                agentStatus = false;
                String res = "Status check call didn't happen for " + (System.currentTimeMillis() - DMSStatusHandler.getLastStatusCheckTime()) + "ms";
                monitorResult.put("STATUSCHECK", new JSONObject().put("RESULT", res));
            }
        }

        void agentGetDisconnectMonitor() throws JSONException {
            // Ten or more recorded disconnects count as a failure.
            if (DMSStatusHandler.getAgentDisconnectCount() >= 10) {
                agentStatus = false;
                String res = "Agent has been continously disconnecting for " + DMSStatusHandler.getAgentDisconnectCount() + " times";
                monitorResult.put("AGENTDISCONNECT", new JSONObject().put("RESULT", res));
            }
        }

        void dmsConnectionStateMonitor() throws JSONException {
            // Compares the numeric agent state with the ordinal of AgentStatus.ACTIVE, and any
            // other value fails.
            if (DMSClient.getAgentState() != AgentStatus.ACTIVE.ordinal()) {
                agentStatus = false;
                String res = "Agent DMS Status is " + DMSClient.getAgentState();
                monitorResult.put("DMSSTATUS", new JSONObject().put("RESULT", res));
            }
        }

    }
}
