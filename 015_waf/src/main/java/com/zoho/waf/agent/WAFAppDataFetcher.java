/*
 * Sends the agent's heartbeat GET to the server and returns the JSON reply. The constructor
 * snapshots the app name, the agent address and user, the milestone version, the last synced data
 * version, the log service name and the control message state from the agent proxy. fetchData
 * turns these into query parameters and performs the call, so values that change after
 * construction need a new fetcher.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.call.WAFAgentServerGetCall;
import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.agent.store.WAFLocalCacheStore;
import com.zoho.waf.internal.util.ZohoLogsUtil;

import org.json.JSONObject;

public class WAFAppDataFetcher extends WAFAgentServerGetCall 
{
	public static final String APP_NAME = "appName";
	public static final String AGENT_VERSION = "agentVersion";
	public static final String PARAM_INCLUDE_PORTAL = "includePortal";
	public static final String LOG_SERVICE_NAME = "logServiceName";

	private String appName; 
	private String agentIP;
	private int agentPort;
	private String agentUser;
	private String agentVersion;
	private long dataSyncedVersion;
	private WAFLocalCacheStore localCacheStore;
	private String logServiceName;
	private Boolean controlMessageStatus = null;
	private String controlMessage = null;
	
	/**
	 * All values are read once here, so the request reflects the heartbeat state at construction
	 * time.
	 */
	public WAFAppDataFetcher(WAFAgentProxy agent)
	{
		super(agent, "/waf/agent/v2/heartBeat");
		appName = agent.getWAFApp().getName();
		WAFAgent wafAgent = agent.getWAFAgent();
		agentIP = wafAgent.getIp();
		agentPort = wafAgent.getPort();
		agentUser = wafAgent.getUser();
		agentVersion = getAgentProxy().getWAFAgentMilestone().getVersion();
		dataSyncedVersion = agent.getHeartBeat().getDataSyncedVersion();
		logServiceName = ZohoLogsUtil.getLogServiceName();
		controlMessageStatus = getAgentProxy().getHeartBeat().getControlMessageStatus();
		controlMessage = getAgentProxy().getHeartBeat().getControlMessage();
	}
	
	/**
	 * The portal id, app name, agent address, includePortal=true and the synced version are always
	 * added. The agent version, log service name and both control message fields are added only
	 * when non-null.
	 */
	private void intQueryParams()
	{
		addPortalIdToQueryParam();
		addQueryParam(APP_NAME, appName);
		addQueryParam("agentIP", agentIP);
		addQueryParam("agentPort", String.valueOf( agentPort ));
		addQueryParam("agentUser", agentUser);
		if(agentVersion != null) 
		{
			addQueryParam(AGENT_VERSION, agentVersion);
		}
		
		addQueryParam(PARAM_INCLUDE_PORTAL, "true");
		addQueryParam("syncedVersion", String.valueOf(dataSyncedVersion));
		if(logServiceName != null)
		{
			addQueryParam(LOG_SERVICE_NAME, logServiceName);
		}
		if(controlMessageStatus != null) 
		{
			addQueryParam("controlMessageStatus", controlMessageStatus.toString());
		}
		if(controlMessage != null) 
		{
			addQueryParam("controlMessage", controlMessage);
		}
	}
	
	/**
	 * Query parameters must be added before getData sends the request. Server call failures
	 * propagate as WAFAgentServerCallException.
	 */
	public JSONObject fetchData() throws WAFAgentServerCallException
	{
		intQueryParams();
		return getData();
	}
	
}
