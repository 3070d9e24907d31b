package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.ratelimiter.server.CacheConfiguration;
import com.zoho.waf.agent.store.WAFLocalConfigStore;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Manager for app protection , loads the configuration from the local store. This does not have capability to fetch
 * latest configurations or algorithm from server; re-initialization is not supported.
 */
public class WAFLocalConfigurationManager extends WAFConfigurationManager {

    protected WAFLocalConfigurationManager(WAFAgentProxy agentProxy) throws WAFAgentException {
        super(agentProxy, new WAFLocalConfigStore(agentProxy));
    }

    /**
     * Always returns false, because the local store cannot fetch newer configurations or
     * algorithms.
     */
    @Override
    public boolean reInitialize() throws WAFAgentException {
        // Not supporting
        return false;
    }

    /**
     * With no stored app protection, only default configurations are set up and the base
     * initializer is skipped, so no algorithms are loaded.
     */
    @Override
    protected void initAppProtection(AppProtection appProtection) throws WAFAgentException {
        if (appProtection != null) {
            super.initAppProtection(appProtection);
        } else {
            // Ignoring algorithms and just initializing the default configurations
            initDefaultAppProtection();
        }
    }

    /**
     * Builds one CacheConfiguration per stored CACHE_CONFIGURATION child. Returns null, not an
     * empty collection, when WAFCommonUtil.isValid rejects the children.
     */
    @Override
    protected Collection<CacheConfiguration> getCacheConfigurations() throws WAFAgentException {
        Collection<DataFormat> cacheConfigurationsData = configStore.getApp().
                getAllChildAsFormat("CACHE_CONFIGURATION");

        if (WAFCommonUtil.isValid(cacheConfigurationsData)) {
            Collection<CacheConfiguration> cacheConfigurations = new ArrayList<>();
            for (DataFormat cacheConfigurationData : cacheConfigurationsData) {
                CacheConfiguration cacheConfiguration = new CacheConfiguration(cacheConfigurationData);
                cacheConfigurations.add(cacheConfiguration);
            }
            return cacheConfigurations;
        }

        return null;
    }
}
