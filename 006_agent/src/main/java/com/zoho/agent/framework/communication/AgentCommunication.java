/*
 * Builds the request headers and form parameters the agent sends with each task. The constructor
 * fills headersPair once. Each get...Map method adds task-specific keys to the one shared
 * paramValues map and returns that same map, so keys put by an earlier call remain for later calls
 * on the same object. Several builders delegate to getAgentCommunicationParamsMap, which adds the
 * common host and agent details.
 */
package com.zoho.agent.framework.communication;

import com.zoho.agent.system.dms.DMSClient;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentOS;
import com.zoho.agent.utils.AgentTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.NameValuePair;

public abstract class AgentCommunication implements DataSenderConstants{


	/**
	 * Field initializers run before this body, so paramValues and url already exist when
	 * getHeadersPair is called.
	 */
	public AgentCommunication() {
		headersPair = getHeadersPair();
	}

	private  static final Logger LOGGER = Logger.getLogger(AgentCommunication.class.getName());

	/**
	 * One map per instance, reused and returned by every builder. Nothing in this class removes
	 * keys from it.
	 */
	protected HashMap<String, Object> paramValues = new HashMap<>();
	protected NameValuePair [] headersPair;

	protected String url = "https://"+AgentConstants.getAgentConfig().getProperty("HOST")+":"+AgentConstants.getAgentConfig().getProperty("PORT");
	
	public synchronized NameValuePair[] getHeadersPair(){
		try{
			// Allocates a new six-entry array on every call. If a lookup throws, the remaining
			// slots stay null and the partly filled array is still returned.
			headersPair = new NameValuePair[6];
			headersPair[0] = new NameValuePair("Pragma", "no-cache");
			headersPair[1] = new NameValuePair("Connection", "Keep-Alive");
			headersPair[2] = new NameValuePair("Accept-Language", "en-us");
			headersPair[3] = new NameValuePair("agentUniqueID", AgentConstants.getAgentID());
			headersPair[4] = new NameValuePair("agentVersion", AgentConstants.getAgentVersion());
			headersPair[5] = new NameValuePair("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error occurred while getting the headers", ex);
		}
		return headersPair;
	}

	public synchronized HashMap<String, Object> getAgentCommunicationParamsMap(String requestType){
		try{  
			setAgentId();
			// Platform code and the JVM's os.arch are sent only for these five request types.
			// Others omit them unless an earlier call on this instance already added them.
			if(Arrays.stream(new AgentTask[] {AgentTask.REGISTERAGENT, AgentTask.CHECKJREUPDATE, AgentTask.UPDATEDOWNLOADER, AgentTask.CONFIGDATARECEIVER, AgentTask.MANDATORYPROBEUPDATE}).anyMatch(value -> (value.name()).equals(requestType))) {
				paramValues.put("platform", Integer.toString(AgentOS.getOS()));
				paramValues.put("bitsize", System.getProperty("os.arch"));
			}
			paramValues.put("requestType", requestType);
			paramValues.put("monagentDNS", AgentConstants.getHostName());
			paramValues.put("IpAddress", AgentConstants.getLocalIpAddr());
			paramValues.put("agentdetails", AgentConstants.getAgentOSDetails());
			paramValues.put("agentVersion", AgentConstants.getAgentVersion());
			paramValues.put("agentOrgId", Long.toString(AgentConstants.getOrganizationID()));
		}catch (Exception ex) {
			// The map is returned with whatever keys were set before the failure.
			LOGGER.log(Level.SEVERE, "Error occurred while getting the params :: {0}", ex.getMessage());
		}
		return paramValues;
	}

	public synchronized HashMap<String, Object> getAgentTaskDataSenderParamMap(String action, String responseString){
		paramValues.put("action", action);
		try {
			// The result text is URL-encoded as UTF-8 and marked with isEncoded=true. Action was
			// stored before the try, so it is present even when encoding fails.
			paramValues.put("result", URLEncoder.encode(responseString, "UTF-8"));
			paramValues.put("agentUniqueID", AgentConstants.getAgentID());
			paramValues.put("agentOrgId", Long.toString(AgentConstants.getOrganizationID()));
			paramValues.put("isEncoded", "true");
		} catch (UnsupportedEncodingException e) {
			LOGGER.log(Level.SEVERE, " Exception while encoding resultset :: {0}", responseString);
		}
		return paramValues;
	}

	public HashMap<String, Object> getRegisterAgentParamsMap(){
		// The short name of the standard-time zone, because the false argument excludes daylight
		// saving.
		paramValues.put("timezone", Calendar.getInstance().getTimeZone().getDisplayName(false, TimeZone.SHORT));
		paramValues.put("key", AgentConstants.getRefreshToken());
		return getAgentCommunicationParamsMap(AgentTask.REGISTERAGENT.name());
	}

	public HashMap<String, Object> getConfigDataReceiverParamsMap(){
		return getAgentCommunicationParamsMap(AgentTask.CONFIGDATARECEIVER.name());
	}

	public HashMap<String, Object> getZRAgentStatusCheckParamsMap(){
		setAgentId();
		// DMSClient's int state is sent as its decimal string.
		paramValues.put("agentState", Integer.toString(DMSClient.getAgentState()));
		paramValues.put("agentOrgId", Long.toString(AgentConstants.getOrganizationID()));
		return paramValues;
	}

	public HashMap<String, Object> getZRAgentDataDownloaderParamsMap(){
		// Key t is set before delegating, so it also stays in the map for later builders on this
		// instance.
		paramValues.put("t", "updateprobe");
		return getAgentCommunicationParamsMap(AgentTask.UPDATEDOWNLOADER.name());
	}

	public HashMap<String, Object> getZRAgentMandatoryUpdateParamsMap(){
		paramValues.put("t", "mandatoryprobeupdate");
		return getAgentCommunicationParamsMap(AgentTask.MANDATORYPROBEUPDATE.name());
	}

	public HashMap<String, Object> getZRAgentGetDmsDomainsParamMap(){
		setAgentId();
		paramValues.put("agentOrgId", Long.toString(AgentConstants.getOrganizationID()));
		return paramValues;
	}

	public HashMap<String, Object> getZRAgentAgentMonitorParamMap(){
		setAgentId();
		paramValues.put("agentOrgId", Long.toString(AgentConstants.getOrganizationID()));
		return paramValues;
	}

	public HashMap<String, Object> getZRAgentCheckJreUpdateParamMap(){
		paramValues.put("t", "updatejreprobe");
		return getAgentCommunicationParamsMap(AgentTask.CHECKJREUPDATE.name());
	}

	public HashMap<String, Object> getZRAgentUpdateFailureParamMap(){
		setAgentId();
		paramValues.put("agentOrgId", Long.toString(AgentConstants.getOrganizationID()));
		return paramValues;
	}

	private void setAgentId(){
		paramValues.put("agentUniqueID", AgentConstants.getAgentID());
	}
	
	public HashMap<String, Object> getFileUploaderParamsMap(){
		setAgentId();
		paramValues.put("agentOrgId", Long.toString(AgentConstants.getOrganizationID()));
		return paramValues;
	}
	
	public HashMap<String, Object> getProxyMsgParamsMap(){
		setAgentId();
		paramValues.put("agentOrgId", Long.toString(AgentConstants.getOrganizationID()));
		return paramValues;
	}

}
