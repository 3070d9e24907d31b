/*
 * Describes one WAF agent by id, user, IP, port and enabled flag. It can be built from, and
 * written back to, a DataFormat map with the same key constants, so the output of getData can be
 * fed to the DataFormat constructor.
 */
package com.zoho.waf.agent;

import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.logging.Logger;

public class WAFAgent {
	
	private static final Logger LOGGER = Logger.getLogger(WAFAgent.class.getName());
	private static final String AGENT_ID = "AGENT_ID";
	private static final String USER = "USER";
	private static final String IP = "IP";
	private static final String PORT = "PORT";
	private static final String AGENT_ENABLED = "AGENT_ENABLED";
	public static final String CONTROL_SERVER_URL = "CONTROL_SERVER_URL";
	
	private String agentId;
	private String user;
	private String ip;
	private int port;
	private boolean agentEnabled;
	private String agentVersion;

	public WAFAgent(DataFormat format) {
		this.agentId = format.getString(AGENT_ID);
		this.user = format.getString(USER);
		this.ip = format.getString(IP);
		// PORT may arrive as an Integer or a String. A String goes through Integer.parseInt and
		// throws on non-numeric text, and a missing port leaves the field at 0.
		Object port = format.get(PORT) ;
		if(port != null) {
			this.port = port instanceof Integer ? (int)port  : Integer.parseInt((String)port);
		} 
		Object agentEnabled = format.get(AGENT_ENABLED);
		// Only a real Boolean is honoured. A missing value, or a String such as "false", leaves
		// the agent enabled.
		this.agentEnabled = agentEnabled instanceof Boolean ? (boolean) agentEnabled : true;
	}
	
	public WAFAgent(String agentId, String user, String ip) {
		// Uses 8080 as the port when none is given.
		this(agentId, user, ip, 8080);
	}
	
	public WAFAgent(String agentId, String user, String ip, int port) {
		this.agentId = agentId;
		this.user = user;
		this.ip = ip;
		this.port = port;
		this.agentEnabled = true;
	}
	
	public String getAgentId() {
		return agentId;
	}

	public String getUser() {
		return user;
	}

	public String getIp() {
		return ip;
	}
	
	public int getPort() {
		return port;
	}

	public boolean isAgentEnabled() {
		return agentEnabled;
	}

	/**
	 * Writes the port as an int and the flag as a Boolean, which are the types the DataFormat
	 * constructor reads back directly.
	 */
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = formatter.newInstance();
		data.put(AGENT_ID, getAgentId());
		data.put(USER, getUser());
		data.put(IP, getIp());
		data.put(PORT, getPort());
		data.put(AGENT_ENABLED, isAgentEnabled());
		return data;
	}
}
