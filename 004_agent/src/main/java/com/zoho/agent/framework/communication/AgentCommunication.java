/*
 * Builds the parameter maps the agent sends with each request type, filling them from config
 * values, agent identity getters and system properties. Every builder writes into the one instance
 * map `paramValues` and returns that same map, so keys added by one call stay there for later
 * calls. The register, downloader, mandatory-update and JRE-check builders first add their own
 * keys and then call `getAgentCommunicationParamsMap`. The other builders add only the agent ID
 * and org ID. Only `getAgentCommunicationParamsMap` and `getAgentTaskDataSenderParamMap` hold the
 * instance lock.
 */
package com.zoho.agent.framework.communication;

import com.zoho.agent.system.dms.DMSClient;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentOS;
import com.zoho.agent.utils.AgentTask;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AgentCommunication implements DataSenderConstants {

    private static final Logger LOGGER = Logger.getLogger(AgentCommunication.class.getName());
    /**
     * Nothing in this class clears the map. For example, after `getZRAgentDataDownloaderParamsMap`
     * sets "t" to "updateprobe", a later `getRegisterAgentParamsMap` call returns a map that still
     * holds that "t".
     */
    protected HashMap<String, Object> paramValues = new HashMap<>();
    protected String url = "https://"+ AgentConfigCache.getConfigProperty("HOST")+":"+ AgentConfigCache.getConfigProperty("PORT");

    /**
     * Adds platform and bitsize only for the five listed request types, then adds the fields
     * common to every request. If any getter throws, the exception is logged and the map comes
     * back holding only the keys put before the failure.
     */
    public synchronized HashMap<String, Object> getAgentCommunicationParamsMap(String requestType) {
        try {
            setAgentId();
            // Matches on the enum constant's name, so `requestType` must be spelled exactly like
            // the constant, such as "REGISTERAGENT".
            if(Arrays.stream(new AgentTask[]{AgentTask.REGISTERAGENT, AgentTask.CHECKJREUPDATE,AgentTask.UPDATEDOWNLOADER,AgentTask.CONFIGDATARECEIVER,
                            AgentTask.MANDATORYPROBEUPDATE})
                    .anyMatch(value -> value.name().equals(requestType))) {
                paramValues.put("platform", Integer.toString(AgentOS.getOS()));
                paramValues.put("bitsize", System.getProperty("os.arch"));
            }
            paramValues.put("requestType", requestType);
            paramValues.put("monagentDNS", AgentConstants.getHostName());
            paramValues.put("IpAddress", AgentConstants.getLocalIpAddr());
            paramValues.put("agentdetails", AgentConstants.getAgentOSDetails());
            paramValues.put("agentVersion", AgentConstants.getAgentVersion());
            paramValues.put("agentOrgId", Long.toString(AgentConstants.getOrganizationID()));
        }
        catch(Exception ex) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting the params :: {0}", ex.getMessage());
        }
        return paramValues;
    }

    public synchronized HashMap<String, Object> getAgentTaskDataSenderParamMap(String action, String responseString) {
        paramValues.put("action", action);
        // Throws if `responseString` is null. The "isEncoded" flag below marks that the result is
        // URL-encoded as UTF-8.
        paramValues.put("result", URLEncoder.encode(responseString, StandardCharsets.UTF_8));
        paramValues.put("agentUniqueID", AgentConstants.getAgentID());
        paramValues.put("agentOrgId", Long.toString(AgentConstants.getOrganizationID()));
        paramValues.put("isEncoded","true");
        return paramValues;
    }

    public HashMap<String, Object> getRegisterAgentParamsMap() {
        // Style 0 is `TimeZone.SHORT`, and `daylight` false gives the standard-time name of the
        // default zone even while daylight time is in effect.
        paramValues.put("timezone",Calendar.getInstance().getTimeZone().getDisplayName(false, 0));
        paramValues.put("key", AgentConstants.getRefreshToken());
        return getAgentCommunicationParamsMap(AgentTask.REGISTERAGENT.name());
    }

    public HashMap<String, Object> getConfigDataReceiverParamsMap() {
        return getAgentCommunicationParamsMap(AgentTask.CONFIGDATARECEIVER.name());
    }

    public HashMap<String, Object> getZRAgentStatusCheckParamsMap() {
        setAgentId();
        paramValues.put("agentState",Integer.toString(DMSClient.getAgentState()));
        paramValues.put("agentOrgId", Long.toString(AgentConstants.getOrganizationID()));
        return paramValues;
    }

    public HashMap<String, Object> getZRAgentDataDownloaderParamsMap() {
        // The downloader, mandatory-update and JRE builders differ only in this "t" value and the
        // request type passed on.
        paramValues.put("t", "updateprobe");
        return getAgentCommunicationParamsMap(AgentTask.UPDATEDOWNLOADER.name());
    }

    public HashMap<String, Object> getZRAgentMandatoryUpdateParamsMap() {
        paramValues.put("t", "mandatoryprobeupdate");
        return getAgentCommunicationParamsMap(AgentTask.MANDATORYPROBEUPDATE.name());
    }

    public HashMap<String, Object> getZRAgentGetDmsDomainsParamMap() {
        setAgentId();
        paramValues.put("agentOrgId", Long.toString(AgentConstants.getOrganizationID()));
        return paramValues;
    }

    public HashMap<String, Object> getZRAgentAgentMonitorParamMap() {
        setAgentId();
        paramValues.put("agentOrgId", Long.toString(AgentConstants.getOrganizationID()));
        return paramValues;
    }

    public HashMap<String, Object> getZRAgentCheckJreUpdateParamMap() {
        paramValues.put("t", "updatejreprobe");
        return getAgentCommunicationParamsMap(AgentTask.CHECKJREUPDATE.name());
    }

    public HashMap<String, Object> getZRAgentUpdateFailureParamMap() {
        setAgentId();
        paramValues.put("agentOrgId", Long.toString(AgentConstants.getOrganizationID()));
        return paramValues;
    }

    private void setAgentId() {
        paramValues.put("agentUniqueID", AgentConstants.getAgentID());
    }

    public HashMap<String, Object> getFileUploaderParamsMap() {
        setAgentId();
        paramValues.put("agentOrgId", Long.toString(AgentConstants.getOrganizationID()));
        return paramValues;
    }

    public HashMap<String, Object> getAgentMetaQueryReaderParamsMap() {
        setAgentId();
        paramValues.put("agentOrgId", Long.toString(AgentConstants.getOrganizationID()));
        return paramValues;
    }

    public HashMap<String, Object> getProxyMsgParamsMap() {
        setAgentId();
        paramValues.put("agentOrgId", Long.toString(AgentConstants.getOrganizationID()));
        return paramValues;
    }
}
