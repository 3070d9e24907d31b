package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;

import java.net.HttpURLConnection;

/**
 * How the agent proves itself to the WAF server on each call.
 */
public abstract class AgentAuthenticator {

	/**
	 * Adds the credentials of the agent to the connection before it is opened.
	 */
	public abstract void authenticate(HttpURLConnection connection) throws WAFAgentException;
}
