package com.zoho.waf.agent;

import com.zoho.waf.util.constant.AgentConfigurationConstant;

/**
 * Configuration the host gives the agent: app, portal, WAF server, where the configuration lives.
 */
public interface WAFAgentConfiguration {

	String getAppName();

	String getPortalID();

	String getWAFServerHost();

	int getAgentPort();

	AgentConfigurationConstant.WAF_CONFIG_SOURCE_VALUE getWAFConfigSource();

	String getAgentConfigLocation();

	String getAgentConfigCache();

	AgentAuthenticator getAgentAuthenticator();
}
