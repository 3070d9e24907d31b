/*
 * Agent proxy for this filter that supplies the milestone type and the XML-based local and remote
 * configuration managers the base proxy asks for, and reports API security as disabled. It also
 * holds the version-0 agent, which SecurityFilter.initWAFAgentV0 sets and which is read when
 * requests are wrapped.
 */
package com.zoho.waf.internal;

import com.zoho.waf.agent.WAFAgentConfiguration;
import com.zoho.waf.agent.WAFAgentMilestone;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFLocalConfigurationManager;
import com.zoho.waf.agent.WAFRemoteConfigurationManager;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.store.WAFLocalCacheStore;

public class SecurityFilterProperties extends WAFAgentProxy
{
    /**
     * Null until a V0 agent is initialised, so requests wrapped before then carry none.
     */
    private WAFAgentV0 agentV0;

    public SecurityFilterProperties(WAFAgentConfiguration agentConfig) throws WAFAgentException
    {
        super(agentConfig);
    }


    @Override
    public WAFAgentMilestone initWAFAgentMilestone()
    {
        return new ZohoFWMilestone();
    }

    @Override
    protected WAFLocalConfigurationManager newLocalConfigurationManager() throws WAFAgentException
    {
        return new SecurityXMLLocalConfigurationManager(this);
    }

    @Override
    protected WAFRemoteConfigurationManager newRemoteConfigurationManager(WAFLocalCacheStore localCacheStore)
            throws WAFAgentException
    {
        return new SecurityXMLRemoteConfigurationManager(this, localCacheStore);
    }

    @Override
    public boolean isEnabledAPISecurity()
    {
        return false;
    }
    
    /**
     * Package-private, so only code in this package, such as the filter, can set it.
     */
    void setAgentV0(WAFAgentV0 agentV0) {
        this.agentV0 = agentV0;
    }
    
    public WAFAgentV0 getAgentV0() {
        return agentV0;
    }
}
