/*
 * Gives the base local configuration manager its portal, app and agent by asking the agent proxy
 * passed to the constructor. preInitialize does no work and returns true. Every other hook returns
 * null, so this manager defines none of the following itself: app configurations, regexes, default
 * headers, parameters or cookies, protection rules, role feature operations, templates, protection
 * policy, API configuration or cache configurations. Any real data has to come from elsewhere,
 * such as the remote configuration manager that SecurityFilterProperties creates alongside this
 * one.
 */
package com.zoho.waf.internal;

import com.zoho.waf.agent.AppProtection;
import com.zoho.waf.agent.WAFAgent;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.agent.WAFConfiguration;
import com.zoho.waf.agent.WAFLocalConfigurationManager;
import com.zoho.waf.agent.WAFPortal;
import com.zoho.waf.agent.WAFRegex;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.ratelimiter.server.CacheConfiguration;
import com.zoho.waf.api.WAFAppAPIConfiguration;
import com.zoho.waf.api.auth.WAFRoleFeatureOperation;
import com.zoho.waf.api.http.WAFAppHttpAPICookie;
import com.zoho.waf.api.http.WAFAppHttpAPIParam;
import com.zoho.waf.api.http.WAFAppHttpAPIRequestHeader;
import com.zoho.waf.api.protection.HttpAPIProtectionRule;
import com.zoho.waf.core.rule.WAFProtectionPolicy;
import com.zoho.waf.core.template.Template;
import com.zoho.waf.util.StringOrPatternKeyMap;

import java.util.Collection;
import java.util.Map;

/**
 * For handling the default configurations
 */
class SecurityXMLLocalConfigurationManager extends WAFLocalConfigurationManager {
	public SecurityXMLLocalConfigurationManager(WAFAgentProxy agentProxy) throws WAFAgentException {
		super(agentProxy);
	}
	
	@Override
	protected boolean preInitialize() throws WAFAgentException {
		// Returns true without any setup step.
		return true;
	}
	
	@Override
	protected WAFPortal getPortal() throws WAFAgentException {
		// agentProxy is the instance given to the constructor; for SecurityFilterProperties that
		// is the properties object itself.
		return agentProxy.getWAFPortal();
	}
	
	@Override
	public WAFApp getApp() throws WAFAgentException {
		return agentProxy.getWAFApp();
	}
	
	@Override
	protected WAFAgent getAgent() throws WAFAgentException {
		return agentProxy.getWAFAgent();
	}
	
	@Override
	protected Map<String, WAFConfiguration> getAppConfigurations() throws WAFAgentException {
		// Returns null rather than an empty map, so no app configuration is defined here.
		return null;
	}
	
	@Override
	protected Map<String, WAFRegex> getAppRegex() throws WAFAgentException {
		return null;
	}
	
	/**
	 * This and the next two hooks give null, not empty StringOrPatternKeyMap instances, so no
	 * default headers, parameters or cookies come from here.
	 */
	@Override
	protected StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader> getDefaultReqHeaders() throws WAFAgentException {
		return null;
	}
	
	@Override
	protected StringOrPatternKeyMap<String, WAFAppHttpAPIParam> getDefaultParams() throws WAFAgentException {
		return null;
	}
	
	@Override
	protected StringOrPatternKeyMap<String, WAFAppHttpAPICookie> getDefaultCookies() throws WAFAgentException {
		return null;
	}
	
	/**
	 * The protection-related hooks from here on all return null, so no rules, default app
	 * protection, role operations or templates are supplied here.
	 */
	@Override
	protected Map<String, HttpAPIProtectionRule> getAPIProtectionRules() throws WAFAgentException {
		return null;
	}
	
	@Override
	protected AppProtection getDefaultAppProtection() throws WAFAgentException {
		return null;
	}
	
	@Override
	protected Map<String, WAFRoleFeatureOperation> getRoleFeatureOperations() throws WAFAgentException {
		return null;
	}
	
	@Override
	protected Map<String, Template> getAppTemplates() throws WAFAgentException {
		return null;
	}
	
	@Override
	protected WAFProtectionPolicy getDefaultProtectionPolicy() throws WAFAgentException {
		return null;
	}
	
	@Override
	protected WAFAppAPIConfiguration getAppAPIConfiguration() throws WAFAgentException {
		return null;
	}
	
	@Override
	protected Collection<CacheConfiguration> getCacheConfigurations() throws WAFAgentException {
		// Like the other data hooks, this returns null instead of an empty collection.
		return null;
	}
}
