/*
 * Builds a GET request to the app data-sync endpoint and returns the server's JSON reply. The
 * constructor takes a snapshot from the proxy of the app name, the agent's IP, port and user, the
 * milestone version and the last synced version. fetchData then writes these values as query
 * parameters and hands off to the inherited getData call. Values that change on the proxy after
 * construction are not seen by this fetcher.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.call.WAFAgentServerGetCall;
import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.store.WAFLocalCacheStore;

import org.json.JSONObject;

/**
 * This class is responsible to fetch App specific data from the server.
 */
public class WAFAppDataFetcher extends WAFAgentServerGetCall {

    public static final String APP_NAME="appName";
    public static final String AGENT_IP="agentIP";
    public static final String AGENT_PORT="agentPort";
    public static final String AGENT_USER="agentUser";
    public static final String AGENT_VERSION="agentVersion";
    public static final String PARAM_INCLUDE_PORTAL="includePortal";

    private WAFLocalCacheStore localCacheStore;
    private long dataSyncedVersion;
    private String appName, agentIP, agentUser, agentVersion;
    private int agentPort;


   public WAFAppDataFetcher(WAFAgentProxy agent) {
	   super(agent, "/waf/agent/v1/app/dataSync");
	   this.appName = agent.getWAFApp().getName();
       WAFAgent wafAgent = agent.getWAFAgent();
	   this.agentIP   = wafAgent.getIp();
	   this.agentPort = wafAgent.getPort();
       this.agentUser = wafAgent.getUser();
       this.agentVersion = getAgentProxy().getWAFAgentMilestone().getVersion();
       // The synced version is read only once, here. A later fetch sends this value, not the
       // proxy's current one.
       this.dataSyncedVersion  = agent.getdataSync().getDataSyncedVersion();
    }
  
    /**
     * Called from fetchData, so the parameters are set just before the request. The portal id goes
     * first. agentVersion is left out when the milestone has none, while every other parameter is
     * always added. The port and synced version are sent as decimal strings, e.g. port 8443
     * becomes "8443".
     */
    private void intQueryParams(){
        addPortalIdToQueryParam();
        addQueryParam(APP_NAME,appName);
        addQueryParam(AGENT_IP,agentIP);
        addQueryParam(AGENT_PORT,String.valueOf(agentPort));
        addQueryParam(AGENT_USER,agentUser);
        if(agentVersion != null) {
            addQueryParam(AGENT_VERSION, agentVersion);
        }
        addQueryParam(PARAM_INCLUDE_PORTAL,"true");
        addQueryParam("syncedVersion",String.valueOf(dataSyncedVersion));
    }

    public JSONObject fetchData() throws WAFAgentServerCallException, WAFAgentException {
        intQueryParams();
        return getData();
    }
}
