package com.zoho.waf.internal;

import com.zoho.waf.agent.WAFRemoteConfigurationManager;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.store.WAFLocalCacheStore;

/**
 * Configuration of the security filter's agent from the WAF server, cached in the local cache store.
 */
class SecurityXMLRemoteConfigurationManager extends WAFRemoteConfigurationManager {

	SecurityXMLRemoteConfigurationManager(SecurityFilterProperties agentProxy, WAFLocalCacheStore localCacheStore) throws WAFAgentException {
		super(agentProxy, localCacheStore);
	}
}
