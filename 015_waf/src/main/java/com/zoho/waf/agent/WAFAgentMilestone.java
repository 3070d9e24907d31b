package com.zoho.waf.agent;

/**
 * Build version of the agent, sent to the WAF server; the cached configuration is dropped when the base milestone changes.
 * The version is the Implementation-Version of the jar holding the milestone class.
 */
public class WAFAgentMilestone {

	private static final String DEFAULT_VERSION = "WAF_1.0.0"; //No I18N

	public String getVersion() {
		String version = getClass().getPackage() != null ? getClass().getPackage().getImplementationVersion() : null;
		return version != null ? version : DEFAULT_VERSION;
	}
}
