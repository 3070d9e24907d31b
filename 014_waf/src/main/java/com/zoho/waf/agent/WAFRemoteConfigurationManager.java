/*
 * Keeps the agent's WAF configuration in step with a remote server while a local cache store holds
 * the persisted copy. At start-up, preInitialize uses the cached agent version and the data-sync
 * flag to decide whether to fetch from the server. A reply that carries full data replaces the
 * local cache through an in-memory store, and postInitialize then writes that store back into the
 * local cache and applies any delta sync data. After that, each add, update or remove handler
 * changes the live app or portal object and rewrites the whole affected collection to configStore.
 * The configStore, app, portal, agent and agentProxy fields come from the base class and are
 * shared with it.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.instrumentation.WAFJavaInstrumentation;
import com.zoho.waf.agent.store.WAFLocalCacheStore;
import com.zoho.waf.agent.store.WAFRemoteConfigInMemoryStore;
import com.zoho.waf.agent.store.WAFRemoteConfigStore;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.WAFAppAPIConfiguration;
import com.zoho.waf.api.WAFAppAPIGet;
import com.zoho.waf.api.http.WAFAppHttpAPICookie;
import com.zoho.waf.api.http.WAFAppHttpAPIParam;
import com.zoho.waf.api.http.WAFAppHttpAPIRequestHeader;
import com.zoho.waf.api.protection.HttpAPIProtectionRule;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleEngineManager;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.WAFProtectionPolicy;
import com.zoho.waf.util.JSONUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormatUtil;
import com.zoho.waf.util.format.FormatFactory;
import com.zoho.waf.util.format.JSONDataFormat;
import com.zoho.waf.util.function.CheckedBiConsumer;
import com.zoho.waf.util.function.TriCheckedFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;

public class WAFRemoteConfigurationManager extends WAFConfigurationManager {

    private static final Logger LOGGER = Logger.getLogger(WAFRemoteConfigurationManager.class.getName());
    /**
     * The cache store handed in at construction. It is never reassigned, so isLocalCache can tell
     * by object identity whether configStore currently points at it.
     */
    private final WAFLocalCacheStore localCacheStore;
    /**
     * The store that getInstrumentationConfigs reads from. It starts on the local cache, points at
     * the in-memory store while a fetched full data set is being loaded, and goes back to the
     * local cache in postInitialize.
     */
    private WAFRemoteConfigStore remoteConfigStore;
    /**
     * Entries under sync_data from the last server reply. It stays null when no fetch was made,
     * and postInitialize applies it as delta data when it is set.
     */
    private Collection<DataFormat> syncData;

    /**
     * Both store fields here start on the same local cache object that is also passed to the base
     * class. They stay there until preInitialize swaps in a fetched store.
     */
    public WAFRemoteConfigurationManager(WAFAgentProxy agentProxy, WAFLocalCacheStore localCacheStore) throws WAFAgentException {
        super(agentProxy, localCacheStore);
        this.localCacheStore = localCacheStore;
        remoteConfigStore = localCacheStore;
    }

    /**
     * Points configStore and remoteConfigStore at a fresh in-memory store only when a fetch is
     * needed and the server reply carried full data. In every other case both stay on the local
     * cache, which is what makes isLocalCache true in postInitialize. Always returns true; fetch
     * failures surface as a WAFAgentException thrown from newRemoteConfigStore.
     */
    @Override
    protected boolean preInitialize() throws WAFAgentException {
        if (needRemoteFetch()) {
            WAFRemoteConfigStore remoteConfig = newRemoteConfigStore();
            if (remoteConfig != null) {
                remoteConfigStore = remoteConfig;
                configStore = remoteConfigStore;
            }
        }
        return true;
    }

    /**
     * Drops the portal, app and agent objects together with the cache store's contents. This way
     * nothing built from the old cache outlives the full data set that replaces it.
     */
    private void clearLocalCache() {
        portal = null;
        app = null;
        agent = null;
        localCacheStore.clearLocalCache();
    }

    /**
     * Fetches configuration from the server and returns an in-memory store over the full_data.data
     * part of the reply. Returns null when the reply has no full data, and the caller then keeps
     * the local cache.
     */
    private WAFRemoteConfigStore newRemoteConfigStore() throws WAFAgentException {
        try {
            WAFAppDataFetcher configurationFetcher = new WAFAppDataFetcher(agentProxy);
            DataFormat dataFromServer = new JSONDataFormat(configurationFetcher.fetchData());
            // Runs before the full-data check, so a reply carrying only delta data still leaves
            // syncData set for postInitialize, even though null is returned.
            cacheDeltaData(dataFromServer);
            DataFormat fullData = getFullData(dataFromServer);

            if (fullData == null) {
                return null;
            }
            // Only reached with full data in hand. The old cache is cleared before the synced
            // version is recorded and the in-memory store is built.
            LOGGER.log(Level.SEVERE, "Local cache deleted");
            clearLocalCache();
            // Here full_data is known to exist, so the value comes from WAFCommonUtil.toLong of
            // its version entry. For a reply shaped {"full_data":{"version":7,"data":{...}}}, the
            // recorded synced version is 7.
            long version = getVersion(dataFromServer);
            agentProxy.getdataSync().setDataSyncedVersion(version);
            return new WAFRemoteConfigInMemoryStore(fullData);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "WAF configuration fetch failes with Exception: {0}", new Object[]{e.getMessage()});
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_INITIALISATION_FAILED, e);
        }
    }

    /**
     * Reads full_data.version from the reply. Returns -1 when there is no reply or no full_data
     * part; -1 is also the value needRemoteFetch stores when no agent is cached.
     */
    private long getVersion(DataFormat fetchedData) {
        if (fetchedData != null) {
            DataFormat fullData = fetchedData.getFirstChildAsFormat("full_data");//No I18N
            if (fullData != null) {
                return WAFCommonUtil.toLong(fullData.get("version"));//No I18N
            }
        }
        return -1;
    }

    /**
     * Keeps every sync_data child of the reply. A null reply leaves the previous syncData
     * untouched.
     */
    private void cacheDeltaData(DataFormat fetchedData) {
        if (fetchedData != null) {
            syncData = fetchedData.getAllChildAsFormat("sync_data");//No I18N
        }
    }

    /**
     * Returns the data child of the first full_data child, or null when either level is missing.
     * That null is what tells newRemoteConfigStore to keep the local cache.
     */
    private DataFormat getFullData(DataFormat fetchedData) throws GeneralException {
        if (fetchedData != null) {
            DataFormat fullData = fetchedData.getFirstChildAsFormat("full_data");//No I18N
            if (fullData != null) {
                return fullData.getFirstChildAsFormat("data");//No I18N
            }
        }
        return null;
    }

    /**
     * Finishes what preInitialize started. On the local-cache path it only applies pending delta
     * data. On the fetched path it copies the in-memory store into the local cache and moves both
     * store fields back to it, so later handlers persist to the cache. It then applies delta data,
     * or, when the reply carried none, writes the current data-sync state instead.
     */
    @Override
    protected void postInitialize() throws WAFAgentException {
        if (isLocalCache()) {
            if (syncData != null) {
                new WAFDeltaDataSync(agentProxy, localCacheStore).updateData(syncData);
            }
            LOGGER.log(Level.INFO, "Configuration are successfully loaded from local cache store directory \"{0}\"", localCacheStore.getLocalCacheDir());
        } else {
            // The cast holds because preInitialize only moves configStore off the local cache by
            // assigning a WAFRemoteConfigInMemoryStore to it.
            WAFRemoteConfigInMemoryStore fetchRemoteConfigData = (WAFRemoteConfigInMemoryStore) configStore;
            // The copy must happen before the switch below. After the switch, the in-memory store
            // is no longer referenced by either field.
            fetchRemoteConfigData.storeToCache(localCacheStore);
            configStore = localCacheStore;
            remoteConfigStore = localCacheStore;
            // The delta sync is built on localCacheStore, which by now holds the fetched full
            // data.
            WAFDeltaDataSync deltaSync = new WAFDeltaDataSync(agentProxy, localCacheStore);

            if (syncData != null) {
                deltaSync.updateData(syncData);
                LOGGER.log(Level.INFO, "Sync data has been loaded");
            } else {
                // Without delta data, the data-sync state held by agentProxy is persisted as JSON.
                // needRemoteFetch reads it back from the same store through getDataSync.
                DataFormat dataSync = agentProxy.getdataSync().getData(FormatFactory.JSON);
                localCacheStore.storeDataSync(dataSync);
            }

            LOGGER.log(Level.INFO, "Configuration are successfully loaded from remote config and cached local store directory \"{0}\"", localCacheStore.getLocalCacheDir());
        }
    }

    /**
     * Returns false only when a cached agent exists, its AGENT_VERSION equals the running
     * milestone version, and data sync is disabled. Every other combination returns true. For
     * example, a matching version with sync enabled still fetches, and so does a version mismatch
     * whatever the sync flag.
     */
    private boolean needRemoteFetch() throws WAFAgentException {
        DataFormat agentData = localCacheStore.getAgent();
        DataFormat dataSync = localCacheStore.getDataSync();
        // The cached data-sync state is handed to agentProxy before any check, because the enable
        // flag read below comes from agentProxy.getdataSync().
        agentProxy.intDataSync(dataSync);
        if (agentData != null) {
            String cachedAgentVersion = agentData.getString("AGENT_VERSION");//No I18N
            String agentVersion = agentProxy.getWAFAgentMilestone().getVersion();
            // A null cached version never matches, so a cache without AGENT_VERSION is treated
            // like a milestone change.
            if (cachedAgentVersion != null && cachedAgentVersion.equals(agentVersion)) {
                if (!agentProxy.getdataSync().getDataSynceEnable()) {
                    LOGGER.log(Level.INFO, "Data sync is disabled and no milestone changes, so Remote fetch skipped");
                    return false;
                }
            } else {
                LOGGER.log(Level.INFO, "Invalid milestone . Agent Milestone{0}", agentVersion);
            }
        } else {
            // With no cached agent, the synced version is reset to -1 before the fetch that
            // follows.
            agentProxy.getdataSync().setDataSyncedVersion(-1);
        }
        return true;
    }

    /**
     * Reports success without reloading anything.
     */
    @Override
    public boolean reInitialize() throws WAFAgentException {
        return true;
    }

    /**
     * No default protection policy is supplied by this manager.
     */
    @Override
    protected WAFProtectionPolicy getDefaultProtectionPolicy() throws WAFAgentException {
        return null;
    }

    /**
     * Runs the base initialisation first, then sets up the attack indicator list, and then
     * persists the data-sync flag if it has changed.
     */
    @Override
    protected void initAppConfigurations(Map<String, WAFConfiguration> appConfigurations) throws WAFAgentException {
        super.initAppConfigurations(appConfigurations);
        agentProxy.initAttackIndicatorList();
        storeDataSync();
    }

    /**
     * Writes to the store only when the held enable flag differs from agentProxy's current
     * setting. Repeated calls with no change leave the store untouched.
     */
    void storeDataSync() throws WAFAgentException {
        if (agentProxy.getdataSync().getDataSynceEnable() != agentProxy.isDataSyncEnabled()) {
            agentProxy.getdataSync().setDataSyncEnable(agentProxy.isDataSyncEnabled());
            localCacheStore.storeDataSync(agentProxy.getdataSync().getData(FormatFactory.JSON));
        }
    }

    /**
     * Wraps each entry read from remoteConfigStore in a WAFJavaInstrumentation, keeping the
     * store's order. When WAFCommonUtil.isValid rejects the collection, the method returns null
     * rather than an empty list, so callers must check for null.
     */
    @Override
    protected Collection<WAFJavaInstrumentation> getInstrumentationConfigs() throws WAFAgentException {
        Collection<DataFormat> instrumentConfigurationsData = remoteConfigStore.getJavaInstrumentationConfig();
        if (WAFCommonUtil.isValid(instrumentConfigurationsData)) {
            java.util.Collection<WAFJavaInstrumentation> javaInstrumentationConfigs = new java.util.ArrayList<>();
            for (DataFormat instrumentConfigurationData : instrumentConfigurationsData) {
                WAFJavaInstrumentation javaInstrumentation = new WAFJavaInstrumentation(instrumentConfigurationData);
                javaInstrumentationConfigs.add(javaInstrumentation);
            }
            return javaInstrumentationConfigs;
        }

        return null;
    }

    /**
     * Pulls API definitions from the server only when API discovery is on and configuration is
     * served from the local cache. A fetched, non-empty list is cached and converted. A null or
     * empty result, or either condition failing, falls back to the base class.
     */
    @Override
    protected WAFAppAPIConfiguration getAppAPIConfiguration() throws WAFAgentException {
        if (agentProxy.isApiDiscoveryEnabled() && isLocalCache()) {
            try {
                Collection<DataFormat> appAPIConfigurationData = cacheAndGetAppAPIsFromServer();
                if (appAPIConfigurationData != null && !appAPIConfigurationData.isEmpty()) {
                    return toAppAPIConfiguration(appAPIConfigurationData);
                }
            } catch (GeneralException e) {
                LOGGER.log(Level.SEVERE, "App API fetch and cache from the server failed.");
                throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_INITIALIZATION_FAILED, e);
            }
        }
        return super.getAppAPIConfiguration();
    }

    /**
     * Fetches API definitions and writes them to configStore before returning them. A server call
     * failure is logged and rethrown as APP_API_INITIALIZATION_FAILED.
     */
    private Collection<DataFormat> cacheAndGetAppAPIsFromServer() throws GeneralException {
        WAFAppAPIGet appAPIFetch = new WAFAppAPIGet(agentProxy);
        JSONArray appAPIConfigurationArray;
        try {
            appAPIConfigurationArray = appAPIFetch.getDataCollection();
        } catch (WAFAgentServerCallException e) {
            LOGGER.log(Level.SEVERE, "APP api initialization failed. Exception: {0}", e.getMessage());
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_INITIALIZATION_FAILED, e);
        }
        Collection<DataFormat> appAPIConfigurationDatas = null;
        // A null or zero-length array ends here with nothing stored and null returned, so an empty
        // server answer does not overwrite the cached APIs.
        if ((appAPIConfigurationArray != null) && (appAPIConfigurationArray.length() > 0)) {
            appAPIConfigurationDatas = JSONUtil.toDataFormat(appAPIConfigurationArray);
            configStore.storeAppAPI(appAPIConfigurationDatas);
        }
        return appAPIConfigurationDatas;
    }

    ////////////////App CONFIGURATION HANDLER ALONG WITH LOCAL CACHE//////////////////////
    @Override
    public void addAppConfiguration(WAFConfiguration configuration) throws WAFAgentException {
        // Configuration names are unique keys. Adding a name that is already present throws
        // APP_CONFIGURATION_ADD_FAILED, while a null map from getAppConfigurations starts a new
        // one. The map is changed and then written back whole through putAppConfiguration.
        String name = configuration.getName();
        Map<String, WAFConfiguration> appConfiguration = getAppConfigurations();
        if (appConfiguration == null) {
            appConfiguration = new HashMap<>();
        } else if (appConfiguration.containsKey(name)) {
            LOGGER.log(Level.SEVERE, "Cannot add app configuration as already exist. Configuration Name: {0}", name);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_CONFIGURATION_ADD_FAILED);
        }
        appConfiguration.put(name, configuration);
        putAppConfiguration(configuration, name, appConfiguration);
    }

    @Override
    public void updateAppConfiguration(WAFConfiguration configuration) throws WAFAgentException {
        // Replaces the configuration held under the same name. A missing map or an unknown name
        // throws APP_CONFIGURATION_UPDATE_FAILED rather than adding a new entry.
        String name = configuration.getName();
        Map<String, WAFConfiguration> appConfiguration = getAppConfigurations();
        if (appConfiguration == null) {
            LOGGER.log(Level.SEVERE, "Cannot update app configuration as app configurations are not available. Configuration Name: {0}", name);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_CONFIGURATION_UPDATE_FAILED);
        }

        if (!appConfiguration.containsKey(name)) {
            LOGGER.log(Level.SEVERE, "Cannot update app configuration, as could not find app configuration to be update. Configuration Name: {0}", name);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_CONFIGURATION_UPDATE_FAILED);
        }
        appConfiguration.put(name, configuration);
        putAppConfiguration(configuration, name, appConfiguration);
    }

    @Override
    public void removeAppConfiguration(WAFConfiguration configuration) throws WAFAgentException {
        // Only the configuration's name selects what to remove. Both a missing map and an unknown
        // name throw APP_CONFIGURATION_UPDATE_FAILED.
        String name = configuration.getName();
        Map<String, WAFConfiguration> appConfiguration = getAppConfigurations();
        if (appConfiguration == null) {
            LOGGER.log(Level.SEVERE, "Cannot remove app configuration as app configurations are not available. Configuration Name: {0}", name);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_CONFIGURATION_UPDATE_FAILED);
        }
        if (!appConfiguration.containsKey(name)) {
            LOGGER.log(Level.SEVERE, "Cannot remove app configuration, as could not find app configuration to be removed. Configuration Name: {0}", name);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_CONFIGURATION_UPDATE_FAILED);
        }
        appConfiguration.remove(name);
        putAppConfiguration(configuration, name, appConfiguration);

    }

    /**
     * Pushes the map into the live app when one exists, and always persists it using the store's
     * own formatter. With app null, as right after clearLocalCache, only the store is updated.
     */
    private void putAppConfiguration(WAFConfiguration configuration, String name, Map<String, WAFConfiguration> appConfiguration) throws WAFAgentException {
        if (app != null) {
            app.setConfiguration(appConfiguration);
        }
        this.configStore.storeAppConfiguration(DataFormatUtil.toDataCollection(appConfiguration, configStore.getFormatter()));
    }
    ///////////////////////// APP Regex Handler

    @Override
    public void addAppRegex(WAFRegex appRegex) throws WAFAgentException {
        // Each regex handler lets the base class change the app's regexes first and then persists
        // the app's full regex map. The store therefore always receives the complete set, not just
        // the changed entry.
        super.addAppRegex(appRegex);
        storeAppRegexes();
    }

    @Override
    public void updateAppRegex(WAFRegex appRegex) throws WAFAgentException {
        super.updateAppRegex(appRegex);
        storeAppRegexes();
    }

    @Override
    public void removeAppRegex(WAFRegex appRegex) throws WAFAgentException {
        super.removeAppRegex(appRegex);
        storeAppRegexes();
    }

    private void storeAppRegexes() throws WAFAgentException {
        // app is dereferenced without a null check, so these handlers expect the app to be loaded.
        // A null regex map skips the write and leaves the stored regexes as they were.
        Map<String, WAFRegex> appRegexes = app.getAppRegex();
        if (appRegexes != null) {
            this.configStore.storeAppRegexes(DataFormatUtil.toDataCollection(appRegexes, configStore.getFormatter()));
        }
    }

    ///////////////////////// APP protection Handler
    @Override
    public void updateAppProtection(DataFormat data) throws WAFAgentException {
        // The base class applies the protection data to the app. The resulting protection object,
        // when present, is serialised with the store's formatter and saved; when it is null,
        // nothing is written.
        super.updateAppProtection(data);
        AppProtection updatedAppProtection = this.app.getAppProtection();
        if (updatedAppProtection != null) {
            this.configStore.storeAppProtection(updatedAppProtection.getData(this.configStore.getFormatter()));
        }
    }

    ///////////////////////// APP Default Request Headers Handler
    @Override
    public void addAppDefaultReqHeader(WAFAppHttpAPIRequestHeader appRequestHeader) throws WAFAgentException {
        // Same pattern as the regex handlers: the base class edits the app's default request
        // headers, then the full header map is written to the store.
        super.addAppDefaultReqHeader(appRequestHeader);
        storeAppDefaultReqHeaders();
    }

    @Override
    public void updateAppDefaultReqHeader(WAFAppHttpAPIRequestHeader appRequestHeader) throws WAFAgentException {
        super.updateAppDefaultReqHeader(appRequestHeader);
        storeAppDefaultReqHeaders();
    }

    @Override
    public void removeAppDefaultReqHeader(WAFAppHttpAPIRequestHeader appRequestHeader) throws WAFAgentException {
        super.removeAppDefaultReqHeader(appRequestHeader);
        storeAppDefaultReqHeaders();
    }

    private void storeAppDefaultReqHeaders() throws WAFAgentException {
        // Reads this.app directly, so the app must be loaded. A null header map skips the store
        // call.
        Map<String, WAFAppHttpAPIRequestHeader> appDefaultRequestHeaders = this.app.getDefaultRequestHeaders();
        if (appDefaultRequestHeaders != null) {
            this.configStore.storeAppDefaultReqHeaders(DataFormatUtil.toDataCollection(appDefaultRequestHeaders, configStore.getFormatter()));
        }
    }

    ///////////////////////// APP Default Param Handler
    @Override
    public void addAppDefaultParam(WAFAppHttpAPIParam appParam) throws WAFAgentException {
        // The base class edits the app's default parameters, then the complete parameter map is
        // persisted.
        super.addAppDefaultParam(appParam);
        storeAppDefaultParams();
    }

    @Override
    public void updateAppDefaultParam(WAFAppHttpAPIParam appParam) throws WAFAgentException {
        super.updateAppDefaultParam(appParam);
        storeAppDefaultParams();
    }

    @Override
    public void removeAppDefaultParam(WAFAppHttpAPIParam appParam) throws WAFAgentException {
        super.removeAppDefaultParam(appParam);
        storeAppDefaultParams();
    }

    private void storeAppDefaultParams() throws WAFAgentException {
        // As with headers, the app must be loaded, and a null map means nothing is stored.
        Map<String, WAFAppHttpAPIParam> appDefaultParams = this.app.getDefaultParams();
        if (appDefaultParams != null) {
            this.configStore.storeAppDefaultParams(DataFormatUtil.toDataCollection(appDefaultParams, configStore.getFormatter()));
        }
    }

    ///////////////////////// APP Default Cookies Handler
    @Override
    public void addAppDefaultCookie(WAFAppHttpAPICookie appCookie) throws WAFAgentException {
        // The base class edits the app's default cookies, then the complete cookie map is
        // persisted.
        super.addAppDefaultCookie(appCookie);
        storeAppDefaultCookies();
    }

    @Override
    public void updateAppDefaultCookie(WAFAppHttpAPICookie appCookie) throws WAFAgentException {
        super.updateAppDefaultCookie(appCookie);
        storeAppDefaultCookies();
    }

    @Override
    public void removeAppDefaultCookie(WAFAppHttpAPICookie appCookie) throws WAFAgentException {
        super.removeAppDefaultCookie(appCookie);
        storeAppDefaultCookies();
    }

    private void storeAppDefaultCookies() throws WAFAgentException {
        // The app must be loaded here, and a null cookie map skips the store call.
        Map<String, WAFAppHttpAPICookie> appDefaultCookies = this.app.getDefaultCookieMap();
        if (appDefaultCookies != null) {
            this.configStore.storeAppDefaultCookie(DataFormatUtil.toDataCollection(appDefaultCookies, configStore.getFormatter()));
        }
    }

    ///////////////////////// APP API Protection Rules Handler
    @Override
    public void addAppApiProtection(HttpAPIProtectionRule apiProtectionRule) throws WAFAgentException {
        // The base class changes the app's API protection rules, then the full rule map is
        // persisted.
        super.addAppApiProtection(apiProtectionRule);
        storeAppAPIProtectionRules();
    }

    @Override
    public void updateAppApiProtection(HttpAPIProtectionRule apiProtectionRule) throws WAFAgentException {
        super.updateAppApiProtection(apiProtectionRule);
        storeAppAPIProtectionRules();
    }

    @Override
    public void removeAppApiProtection(HttpAPIProtectionRule apiProtectionRule) throws WAFAgentException {
        super.removeAppApiProtection(apiProtectionRule);
        storeAppAPIProtectionRules();
    }

    private void storeAppAPIProtectionRules() throws WAFAgentException {
        // The app must be loaded, and a null rule map means the stored rules stay as they were.
        Map<String, HttpAPIProtectionRule> apiProtectionRules = this.app.getAPIProtectionRules();
        if (apiProtectionRules != null) {
            this.configStore.storeAppAPIProtections(DataFormatUtil.toDataCollection(apiProtectionRules, configStore.getFormatter()));
        }
    }

    ////////////////////////APP API Handler /////////////////////  
    @Override
    public void addAppAPI(WAFAppAPI api) throws WAFAgentException {
        // The base class changes the app's API configuration, then every API is rewritten to the
        // store.
        super.addAppAPI(api);
        storeAppAPIs();
    }

    @Override
    public void updateAppAPI(WAFAppAPI api) throws WAFAgentException {
        super.updateAppAPI(api);
        storeAppAPIs();
    }

    @Override
    public void removeAppAPI(WAFAppAPI api) throws WAFAgentException {
        super.removeAppAPI(api);
        storeAppAPIs();
    }

    private void storeAppAPIs() throws WAFAgentException {
        // APIs are grouped per protocol configuration, so they are flattened into one list,
        // protocol by protocol, because the store takes a single collection. An app with no API
        // configuration stores nothing, while a configuration with no APIs stores an empty list.
        WAFAppAPIConfiguration appAPIConfiguration = app.getAppAPIConfiguration();
        if (appAPIConfiguration != null) {
            Collection<DataFormat> apiDataCollection = new ArrayList<>();
            for (WAFAppAPIConfiguration config : appAPIConfiguration.getProtocolConfiguration().values()) {
                config.getAPIs().stream().map(api -> api.getData(configStore.getFormatter())).forEach(apiDataCollection::add);
            }
            configStore.storeAppAPI(apiDataCollection);
        }
    }

    ///////////////////////// Policy Handler /////////////////////
    @Override
    public void addPolicy(WAFProtectionPolicy policy) throws WAFAgentException {
        // Policies are unique by auto id, and a second policy with the same id throws
        // APP_POLICY_ADD_FAILED. The collection returned by getPolicies is extended in place, then
        // pushed to the app and stored whole.
        Collection<WAFProtectionPolicy> policies = getPolicies();
        if (policies == null) {
            policies = new ArrayList<>();
        } else if (policies.stream().anyMatch(existingPolicy -> existingPolicy.getPolicyAutoId() == policy.getPolicyAutoId())) {
            LOGGER.log(Level.SEVERE, "Cannot add policy as already exist. Policy Auto ID: {0}", policy.getPolicyAutoId());
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_POLICY_ADD_FAILED);
        }
        policies.add(policy);
        setPolicies(policies, app);
        configStore.storePolicy(DataFormatUtil.toDataCollection(policies, configStore.getFormatter()));
    }

    @Override
    public void updatePolicy(WAFProtectionPolicy policy) throws WAFAgentException {
        // Builds a fresh list in the cached order, with the matching policy replaced by one built
        // from the incoming policy but carrying the cached policy's rules. A policy update
        // therefore does not drop existing rules. Example: cached [A(1), B(2), C(3)] with an
        // update for id 2 gives [A, B', C], where B' keeps B's rules.
        Collection<WAFProtectionPolicy> updatedPolicies = new ArrayList<>();
        Collection<WAFProtectionPolicy> cachedPolicies = getPolicies();
        updatePolicy(cachedPolicies, updatedPolicies, WAFAgentException.WAFAgentErrorCode.APP_POLICY_UPDATE_FAILED, policy,
                (policies, cachedPolicy) -> {
                    WAFProtectionPolicy.Builder updatedPolicyBuilder = new WAFProtectionPolicy.Builder(policy);
                    try {
                        updatedPolicyBuilder.rules(cachedPolicy.getRules());
                    } catch (RuleException e) {
                        LOGGER.log(Level.SEVERE, "Policy Rule init failed. Policy Id: {0}, Exception: {1}", new Object[]{policy.getPolicyAutoId(), e.getMessage()});
                        throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_RULE_POLICY_UPDATE_FAILED, e);
                    }
                    policies.add(updatedPolicyBuilder.build());
                });
        setPolicies(updatedPolicies, app);
        configStore.storePolicy(DataFormatUtil.toDataCollection(updatedPolicies, configStore.getFormatter()));
    }

    @Override
    public void removePolicy(WAFProtectionPolicy policy) throws WAFAgentException {
        // updatePolicy never copies the matched policy itself. Only what CheckedBiConsumer.NULL()
        // adds to the list takes its place, and the policies before and after the match keep their
        // order.
        Collection<WAFProtectionPolicy> updatedPolicies = new ArrayList<>();
        Collection<WAFProtectionPolicy> cachedPolicies = getPolicies();
        updatePolicy(cachedPolicies, updatedPolicies, WAFAgentException.WAFAgentErrorCode.APP_POLICY_REMOVE_FAILED, policy, CheckedBiConsumer.NULL());
        setPolicies(updatedPolicies, app);
        configStore.storePolicy(DataFormatUtil.toDataCollection(updatedPolicies, configStore.getFormatter()));
    }

    /**
     * Copies cached policies into updatedPolicies in order until the first one whose auto id
     * matches. It then lets the updater append a replacement, copies the rest untouched and
     * returns. Example: cached [A(1), B(2), C(3)] and id 2 copy A, call the updater with B, then
     * copy C. No match, or a null cached collection, throws the given error code, so the callers'
     * store steps never run.
     */
    private void updatePolicy(Collection<WAFProtectionPolicy> cachedPolicies, Collection<WAFProtectionPolicy> updatedPolicies,
            WAFAgentException.WAFAgentErrorCode agentErrorCode, WAFProtectionPolicy policy, CheckedBiConsumer<Collection<WAFProtectionPolicy>, WAFProtectionPolicy, WAFAgentException> policyListUpdator) throws WAFAgentException {
        long policyAutoId = policy.getPolicyAutoId();
        if (cachedPolicies != null) {
            Iterator<WAFProtectionPolicy> cachedPoliciesIterator = cachedPolicies.iterator();
            while (cachedPoliciesIterator.hasNext()) {
                WAFProtectionPolicy cachedPolicy = cachedPoliciesIterator.next();
                if (cachedPolicy.getPolicyAutoId() == policyAutoId) {
                    policyListUpdator.accept(updatedPolicies, cachedPolicy);
                    // forEachRemaining continues from the same iterator, so policies after the
                    // match are copied without their ids being compared. Only the first policy
                    // with the id is handled.
                    cachedPoliciesIterator.forEachRemaining(updatedPolicies::add);
                    return;
                } else {
                    updatedPolicies.add(cachedPolicy);
                }
            }
            LOGGER.log(Level.SEVERE, "Policy not found. Policy Id: {1}", new Object[]{agentErrorCode, policyAutoId});
            throw new WAFAgentException(agentErrorCode);
        }
        LOGGER.log(Level.SEVERE, "No policies available. Policy Id: {1}", new Object[]{agentErrorCode, policyAutoId});
        throw new WAFAgentException(agentErrorCode);
    }

    ///////////////////////// Policy Rule Handler /////////////////////
    @Override
    public void addPolicyRule(DataFormat ruleData) throws WAFAgentException {
        // Appends the parsed rule to the end of its policy's rule list without checking rule ids,
        // so adding the same rule twice keeps both copies. A policy with no rules gets a
        // one-element list from Arrays.asList, which is fixed-size.
        policyRuleListReplace(WAFAgentException.WAFAgentErrorCode.APP_RULE_POLICY_ADD_FAILED, ruleData, (policyId, existingRuleList, rule) -> {
            if (existingRuleList == null) {
                return Arrays.asList(rule);
            }
            return Stream.concat(existingRuleList.stream(), Stream.of(rule))
                    .collect(Collectors.toList());
        });
    }

    @Override
    public void updatePolicyRule(DataFormat ruleData) throws WAFAgentException {
        // The editor puts the new rule where the matched one stood and keeps the rest of the
        // order. For example, rules [r1, r2, r3] with an update for r2's id become [r1, r2', r3].
        policyRuleListEdit(WAFAgentException.WAFAgentErrorCode.APP_RULE_POLICY_UPDATE_FAILED, ruleData, (rules, rule) -> {
            rules.add(rule);
            return rules;
        });
    }

    @Override
    public void removePolicyRule(DataFormat ruleData) throws WAFAgentException {
        // The editor adds nothing, so the matched rule is dropped from the rebuilt list. For
        // example, [r1, r2, r3] with r2's id becomes [r1, r3].
        policyRuleListEdit(WAFAgentException.WAFAgentErrorCode.APP_RULE_POLICY_REMOVE_FAILED, ruleData, (rules, rule) -> {
            return rules;
        });
    }

    /**
     * Rebuilds a policy's rule list by rule auto id. Rules before the first match are copied,
     * ruleEditor may add rules at the match's position, and the remaining rules are appended. The
     * editor's return value is not used; only its changes to the list count. A policy with no
     * rules, or no rule with that id, throws the given error code.
     */
    private void policyRuleListEdit(WAFAgentException.WAFAgentErrorCode agentErrorCode,
            DataFormat ruleData, BiFunction<Collection<Rule>, Rule, Collection<Rule>> ruleEditor) throws WAFAgentException {
        policyRuleListReplace(agentErrorCode, ruleData, (policyId, existingRules, rule) -> {
            if (existingRules != null) {
                List<Rule> rules = new ArrayList<>();
                Iterator<Rule> iterator = existingRules.iterator();
                while (iterator.hasNext()) {
                    Rule existingRule = iterator.next();
                    if (existingRule.getRuleAutoId() == rule.getRuleAutoId()) {
                        ruleEditor.apply(rules, rule);
                        // Rules after the match are copied without comparison, so only the first
                        // rule with that id is edited.
                        iterator.forEachRemaining(rules::add);
                        return rules;
                    } else {
                        rules.add(existingRule);
                    }
                }
                LOGGER.log(Level.SEVERE, "Rule not found in Policy. Data: {0}, Policy Id: {1}, Rule Id: {2}",
                        new Object[]{ruleData, policyId, rule.getRuleAutoId()});
                throw new WAFAgentException(agentErrorCode);
            } else {
                LOGGER.log(Level.SEVERE, "No Rules available for the Policy. Data: {0}, Policy Id: {1}, Rule Id: {2}",
                        new Object[]{ruleData, policyId, rule.getRuleAutoId()});
                throw new WAFAgentException(agentErrorCode);
            }
        });
    }

    /**
     * Shared core of all three rule handlers. The rule is parsed through the rule engine manager,
     * and its policy is found by POLICY_AUTO_ID. The replacer's result becomes that policy's rule
     * list, and the rebuilt policy list is pushed to the app and stored. A missing policy or a
     * null policy list throws the given code. A RuleException is reported as
     * RULE_NOTIFICATION_FAILED instead.
     */
    private void policyRuleListReplace(WAFAgentException.WAFAgentErrorCode agentErrorCode,
            DataFormat ruleData, TriCheckedFunction<Long, Collection<Rule>, Rule, Collection<Rule>, WAFAgentException> ruleListReplacer) throws WAFAgentException {
        try {
            RuleEngineManager ruleEngineManager = WAFAgentRuleEngineManager.getInstance();
            Collection<WAFProtectionPolicy> updatedPolicies = new ArrayList<>();
            Collection<WAFProtectionPolicy> cachedPolicies = this.getPolicies();
            // The policy id and the rule are both read before the policy search, so rule data that
            // fails to parse raises RULE_NOTIFICATION_FAILED even when the policy would not have
            // been found.
            long policyId = WAFCommonUtil.toLong(ruleData.get("POLICY_AUTO_ID"));//No I18N
            Rule rule = ruleEngineManager.getRuleInstance(ruleData);
            if (cachedPolicies != null) {
                Iterator<WAFProtectionPolicy> cachedPoliciesIterator = cachedPolicies.iterator();
                while (cachedPoliciesIterator.hasNext()) {
                    WAFProtectionPolicy cachedPolicy = cachedPoliciesIterator.next();
                    if (cachedPolicy.getPolicyAutoId() == policyId) {
                        // The builder is seeded from the cached policy, and rules() is the only
                        // setter called on it, so the rule list is the only part this method sets.
                        WAFProtectionPolicy.Builder updatedPolicyBuilder = new WAFProtectionPolicy.Builder(cachedPolicy);
                        Collection<Rule> existingRules = cachedPolicy.getRules();
                        Collection<Rule> rules = ruleListReplacer.apply(policyId, existingRules, rule);
                        // A null result from the replacer skips rules() and leaves the builder as
                        // it was seeded.
                        if (rules != null) {
                            updatedPolicyBuilder.rules(rules);
                        }
                        updatedPolicies.add(updatedPolicyBuilder.build());
                        // Policies after the match are appended as they are, so the stored list
                        // keeps the original order.
                        cachedPoliciesIterator.forEachRemaining(updatedPolicies::add);
                        setPolicies(updatedPolicies, app);
                        configStore.storePolicy(DataFormatUtil.toDataCollection(updatedPolicies, configStore.getFormatter()));
                        return;
                    } else {
                        updatedPolicies.add(cachedPolicy);
                    }
                }
                LOGGER.log(Level.SEVERE, "Policy not found. Data: {0}, Policy Id: {1}",
                        new Object[]{ruleData.getOriginal(), policyId});
                throw new WAFAgentException(agentErrorCode);
            }
            LOGGER.log(Level.SEVERE, "No policies available. Data: {0}, Policy Id: {1}",
                    new Object[]{ruleData.getOriginal(), policyId});
            throw new WAFAgentException(agentErrorCode);
        } catch (RuleException e) {
            LOGGER.log(Level.SEVERE, "Polic Rule Notification failed. Data: {0}, Exception: {1}", new Object[]{ruleData.getOriginal(), e.getMessage()});
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.RULE_NOTIFICATION_FAILED, e);
        }
    }

    /**
     * Updates only the live app, and only when one is loaded. Every caller stores the same list to
     * configStore right after, so persistence does not depend on app being present.
     */
    private void setPolicies(Collection<WAFProtectionPolicy> updatedPolicies, WAFApp wafApp) {
        if (app != null) {
            app.setPolicies(updatedPolicies);
        }
    }

    ////////////////IP GROUP/IP/WHITELISTIP/IPTHREATACTOR/USERTHREATACTOR HANDLER////////////////////// 
    @Override
    public void addAppIPGroup(DataFormat data) throws WAFAgentException {
        // IP groups are keyed by their IP group id. A second group with an existing id throws
        // APP_IP_GROUP_ADD_FAILED, and a null map from getAppIPGroup starts a new one.
        WAFIPGroup ipGroup = new WAFIPGroup(data);
        Map<Long, WAFIPGroup> ipGroupMap = getAppIPGroup();
        if (ipGroupMap == null) {
            ipGroupMap = new HashMap<>();
        } else if (ipGroupMap.containsKey(ipGroup.getIPGroupID())) {
            LOGGER.log(Level.SEVERE, "Cannot add; app ip group  already exist. Configuration Name: {0}", ipGroup.getName());
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_IP_GROUP_ADD_FAILED);
        }
        ipGroupMap.put(ipGroup.getIPGroupID(), ipGroup);
        putAppIPGroup(ipGroupMap);
    }

    @Override
    public void removeAppIPGroup(DataFormat data) throws WAFAgentException {
        // Only IP_GROUP_ID selects the group; NAME is read just for the log messages. A missing
        // map or an unknown id throws APP_IP_GROUP_DELETE_FAILED.
        String ipGroupName = data.getString("NAME");//No I18N
        long ipGroupId = WAFCommonUtil.toLong(data.get("IP_GROUP_ID"));//No I18N
        Map<Long, WAFIPGroup> ipGroupMap = getAppIPGroup();
        if (ipGroupMap == null) {
            LOGGER.log(Level.SEVERE, "Cannot delete app ip group as app ip-group is not available. Configuration Name: {0}", ipGroupName);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_IP_GROUP_DELETE_FAILED);
        }
        WAFIPGroup storedIPGroup = ipGroupMap.get(ipGroupId);
        if (storedIPGroup == null) {
            LOGGER.log(Level.SEVERE, "Cannot delete app ip-group, as could not find app ip-group to be deleted. Configuration Name: {0}", ipGroupName);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_IP_GROUP_DELETE_FAILED);
        }
        ipGroupMap.remove(ipGroupId);
        putAppIPGroup(ipGroupMap);
    }

    @Override
    public void updateAppIPGroup(DataFormat data) throws WAFAgentException {
        // The stored group object is changed in place by update(data), and then the whole map is
        // persisted. A missing map or an unknown id throws APP_IP_GROUP_UPDATE_FAILED.
        String ipGroupName = data.getString("NAME");//No I18N
        long ipGroupId = WAFCommonUtil.toLong(data.get("IP_GROUP_ID"));//No I18N
        Map<Long, WAFIPGroup> ipGroupMap = getAppIPGroup();
        if (ipGroupMap == null) {
            LOGGER.log(Level.SEVERE, "Cannot update app ip group as app ip-group is not available. Configuration Name: {0}", ipGroupName);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_IP_GROUP_UPDATE_FAILED);
        }
        WAFIPGroup storedIPGroup = ipGroupMap.get(ipGroupId);
        if (storedIPGroup == null) {
            LOGGER.log(Level.SEVERE, "Cannot update app ip-group, as could not find app ip-group to be update. Configuration Name: {0}", ipGroupName);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_IP_GROUP_UPDATE_FAILED);
        }
        storedIPGroup.update(data);
        putAppIPGroup(ipGroupMap);
    }

    @Override
    public void addAppIPConfig(DataFormat ipConfigData) throws WAFAgentException {
        // An IP entry belongs to the group named by its own group id, and that group must already
        // exist. Otherwise APP_IP_CONFIG_ADD_FAILED is thrown. The group adds the entry itself,
        // and the whole group map is stored.
        WAFIP ip = new WAFIP(ipConfigData);
        long ipGroupId = ip.getGroupID();
        Map<Long, WAFIPGroup> ipGroupMap = getAppIPGroup();
        if (ipGroupMap == null) {
            LOGGER.log(Level.SEVERE, "Cannot find the app ip group {0}", ipGroupId);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_IP_CONFIG_ADD_FAILED);
        }
        WAFIPGroup storedIPGroup = ipGroupMap.get(ipGroupId);
        if (storedIPGroup == null) {
            LOGGER.log(Level.SEVERE, "Cannot find the app ip group {0}", ipGroupId);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_IP_CONFIG_ADD_FAILED);
        }
        storedIPGroup.add(ip);
        putAppIPGroup(ipGroupMap);
    }

    @Override
    public void updateAppIPConfig(DataFormat ipConfigData) throws WAFAgentException {
        // Same lookup as addAppIPConfig, with the group's update(ip) in place of add. A missing
        // group also throws APP_IP_CONFIG_ADD_FAILED here.
        WAFIP ip = new WAFIP(ipConfigData);
        long ipGroupId = ip.getGroupID();
        Map<Long, WAFIPGroup> ipGroupMap = getAppIPGroup();
        if (ipGroupMap == null) {
            LOGGER.log(Level.SEVERE, "Cannot find the app ip group {0}", ipGroupId);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_IP_CONFIG_ADD_FAILED);
        }
        WAFIPGroup storedIPGroup = ipGroupMap.get(ipGroupId);
        if (storedIPGroup == null) {
            LOGGER.log(Level.SEVERE, "Cannot find the app ip group {0}", ipGroupId);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_IP_CONFIG_ADD_FAILED);
        }
        storedIPGroup.update(ip);
        putAppIPGroup(ipGroupMap);
    }

    @Override
    public void removeAppIPConfig(DataFormat ipConfigData) throws WAFAgentException {
        // Same lookup again, with the group's remove(ip) doing the change. The whole map is stored
        // even though only one group changed.
        WAFIP ip = new WAFIP(ipConfigData);
        long ipGroupId = ip.getGroupID();
        Map<Long, WAFIPGroup> ipGroupMap = getAppIPGroup();
        if (ipGroupMap == null) {
            LOGGER.log(Level.SEVERE, "Cannot find the app ip group {0}", ipGroupId);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_IP_CONFIG_ADD_FAILED);
        }
        WAFIPGroup storedIPGroup = ipGroupMap.get(ipGroupId);
        if (storedIPGroup == null) {
            LOGGER.log(Level.SEVERE, "Cannot find the app ip group {0}", ipGroupId);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_IP_CONFIG_ADD_FAILED);
        }
        storedIPGroup.remove(ip);

        putAppIPGroup(ipGroupMap);
    }

    /**
     * Gives the map to the live app when one is loaded and always stores it with the store's
     * formatter. The cache therefore follows the change even while no app object exists.
     */
    private void putAppIPGroup(Map<Long, WAFIPGroup> ipGroupMap) throws WAFAgentException {
        if (app != null) {
            app.setAppIPGroupMap(ipGroupMap);
        }
        this.configStore.storeAppIPGroup(DataFormatUtil.toDataCollection(ipGroupMap, configStore.getFormatter()));
    }

    @Override
    public void addAppWhitelistIP(DataFormat whitelistIPData) throws WAFAgentException {
        // The current IP group map is fetched first and passed to both the whitelist lookup and
        // add. A missing whitelist is created empty, so the first add does not fail.
        WAFWhitelistIP whitelistIP = new WAFWhitelistIP(whitelistIPData);
        Map<Long, WAFIPGroup> ipGroupMap = getAppIPGroup();
        WAFIPWhitelist whitelistIPMap = getAppWhitelistIP(ipGroupMap);
        if (whitelistIPMap == null) {
            whitelistIPMap = new WAFIPWhitelist();
        }
        whitelistIPMap.add(whitelistIP, ipGroupMap);
        putAppWhitelistIP(whitelistIPMap);
    }

    @Override
    public void updateAppWhitelistIP(DataFormat whitelistIPData) throws WAFAgentException {
        // Unlike add, update needs an existing whitelist and throws WHITELIST_IP_MODIFY_FAILED
        // when there is none.
        WAFWhitelistIP whitelistIP = new WAFWhitelistIP(whitelistIPData);
        Map<Long, WAFIPGroup> ipGroupMap = getAppIPGroup();
        WAFIPWhitelist whitelistIPMap = getAppWhitelistIP(ipGroupMap);
        if (whitelistIPMap == null) {
            LOGGER.log(Level.SEVERE, "whitelist IP is null so cannot update");
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.WHITELIST_IP_MODIFY_FAILED);
        }
        whitelistIPMap.update(whitelistIP, ipGroupMap);

        putAppWhitelistIP(whitelistIPMap);
    }

    @Override
    public void removeAppWhitelistIp(DataFormat whitelistIPData) throws WAFAgentException {
        // Remove also needs an existing whitelist and throws WHITELIST_IP_DELETE_FAILED when there
        // is none.
        WAFWhitelistIP whitelistIP = new WAFWhitelistIP(whitelistIPData);
        Map<Long, WAFIPGroup> ipGroupMap = getAppIPGroup();
        WAFIPWhitelist whitelistIPMap = getAppWhitelistIP(ipGroupMap);
        if (whitelistIPMap == null) {
            LOGGER.log(Level.SEVERE, "whitelist IP is null");
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.WHITELIST_IP_DELETE_FAILED);
        }
        whitelistIPMap.remove(whitelistIP, ipGroupMap);
        putAppWhitelistIP(whitelistIPMap);
    }

    /**
     * A null inner map is replaced by an empty one, so the store call still runs with an empty map
     * rather than being skipped.
     */
    private void putAppWhitelistIP(WAFIPWhitelist whiteListMap) throws WAFAgentException {
        if (app != null) {
            app.setAppIPWhiteListMap(whiteListMap);
        }
        Map<Long, WAFWhitelistIP> map = whiteListMap.getWhitelistIPMap();
        if (map == null) {
            map = new HashMap<>();
        }
        this.configStore.storeAppWhitelistIP(DataFormatUtil.toDataCollection(map, configStore.getFormatter()));
    }

    @Override
    public void addAppIPThreatActor(DataFormat ipThreatActorData) throws WAFAgentException {
        // Mirrors the whitelist handlers: the app's IP group map is passed to the threat actor
        // lookup and to add, and a missing threat actor map is created empty on add.
        WAFIPThreatActor ipThreatActor = new WAFIPThreatActor(ipThreatActorData);
        Map<Long, WAFIPGroup> ipGroupMap = getAppIPGroup();
        WAFIPThreatActorMap ipThreatActorMap = getAppIPThreatActor(ipGroupMap);
        if (ipThreatActorMap == null) {
            ipThreatActorMap = new WAFIPThreatActorMap();
        }
        ipThreatActorMap.add(ipThreatActor, ipGroupMap);

        putAppIPThreatActor(ipThreatActorMap);
    }

    @Override
    public void updateAppIPThreatActor(DataFormat ipThreatActorData) throws WAFAgentException {
        // Update needs an existing threat actor map and throws IP_THREAT_ACTOR_MODIFY_FAILED when
        // there is none.
        WAFIPThreatActor ipThreatActor = new WAFIPThreatActor(ipThreatActorData);
        Map<Long, WAFIPGroup> ipGroupMap = getAppIPGroup();
        WAFIPThreatActorMap ipThreatActorMap = getAppIPThreatActor(ipGroupMap);
        if (ipThreatActorMap == null) {
            LOGGER.log(Level.SEVERE, "IP threat actor is null so cannot update");
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.IP_THREAT_ACTOR_MODIFY_FAILED);
        }
        ipThreatActorMap.update(ipThreatActor, ipGroupMap);
        putAppIPThreatActor(ipThreatActorMap);
    }

    @Override
    public void removeAppIPThreatActor(DataFormat ipThreatActorData) throws WAFAgentException {
        // Remove needs an existing threat actor map and throws IP_THREAT_ACTOR_DELETE_FAILED when
        // there is none.
        WAFIPThreatActor ipThreatActor = new WAFIPThreatActor(ipThreatActorData);
        Map<Long, WAFIPGroup> ipGroupMap = getAppIPGroup();
        WAFIPThreatActorMap ipThreatActorMap = getAppIPThreatActor(ipGroupMap);
        if (ipThreatActorMap == null) {
            LOGGER.log(Level.SEVERE, "IP threat actor is null so cannot delete");
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.IP_THREAT_ACTOR_DELETE_FAILED);
        }
        ipThreatActorMap.remove(ipThreatActor, ipGroupMap);
        putAppIPThreatActor(ipThreatActorMap);
    }

    /**
     * Same null-to-empty rule as putAppWhitelistIP, applied to the IP threat actor map before it
     * is stored.
     */
    private void putAppIPThreatActor(WAFIPThreatActorMap ipThreatActorMap) throws WAFAgentException {
        if (app != null) {
            app.setAppIPThreatActorMap(ipThreatActorMap);
        }
        Map<Long, WAFIPThreatActor> map = ipThreatActorMap.getIPThreatActorMap();
        if (map == null) {
            map = new HashMap<>();
        }
        this.configStore.storeAppIPThreatActor(DataFormatUtil.toDataCollection(map, configStore.getFormatter()));
    }

    @Override
    public void addAppUserThreatActor(DataFormat userThreatActorData) throws WAFAgentException {
        // User threat actors need no IP group map. A missing map is created empty on add, while
        // update and remove throw when there is none.
        WAFUserThreatActor userThreatActor = new WAFUserThreatActor(userThreatActorData);
        WAFUserThreatActorMap userThreatActorMap = getAppUserThreatActor();
        if (userThreatActorMap == null) {
            userThreatActorMap = new WAFUserThreatActorMap();
        }
        userThreatActorMap.add(userThreatActor);
        putAppUserThreatActor(userThreatActorMap);

    }

    @Override
    public void updateAppUserThreatActor(DataFormat userThreatActorData) throws WAFAgentException {
        // A missing user threat actor map throws USER_THREAT_ACTOR_MODIFY_FAILED; otherwise the
        // map updates the entry itself.
        WAFUserThreatActor userThreatActor = new WAFUserThreatActor(userThreatActorData);
        WAFUserThreatActorMap userThreatActorMap = getAppUserThreatActor();
        if (userThreatActorMap == null) {
            LOGGER.log(Level.SEVERE, "User threat actor is null so cannot update");
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.USER_THREAT_ACTOR_MODIFY_FAILED);
        }
        userThreatActorMap.update(userThreatActor);
        putAppUserThreatActor(userThreatActorMap);
    }

    @Override
    public void removeAppUserThreatActor(DataFormat userThreatActorData) throws WAFAgentException {
        // A missing user threat actor map throws USER_THREAT_ACTOR_DELETE_FAILED before anything
        // is stored.
        WAFUserThreatActor userThreatActor = new WAFUserThreatActor(userThreatActorData);
        WAFUserThreatActorMap userThreatActorMap = getAppUserThreatActor();
        if (userThreatActorMap == null) {
            LOGGER.log(Level.SEVERE, "user threat actor is null so cannot delete");
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.USER_THREAT_ACTOR_DELETE_FAILED);
        }
        userThreatActorMap.remove(userThreatActor);
        putAppUserThreatActor(userThreatActorMap);
    }

    /**
     * Pushes the map to the live app when loaded. A null inner map is stored as an empty map
     * rather than skipped.
     */
    private void putAppUserThreatActor(WAFUserThreatActorMap userThreatActorMap) throws WAFAgentException {
        if (app != null) {
            app.setAppUserThreatActorMap(userThreatActorMap);
        }
        Map<Long, WAFUserThreatActor> map = userThreatActorMap.getUserThreatActorMap();
        if (map == null) {
            map = new HashMap<>();
        }
        this.configStore.storeAppUserThreatActor(DataFormatUtil.toDataCollection(map, configStore.getFormatter()));
    }

    ////////////////PORTAL IP HANDLER//////////////////////
    @Override
    public void addPortalIPGroup(DataFormat data) throws WAFAgentException {
        // Portal handlers mirror the app ones but read and write the portal object and the
        // storePortal entries. IP group ids must be unique here too, and a duplicate throws
        // PORTAL_IP_GROUP_ADD_FAILED.
        WAFIPGroup ipGroup = new WAFIPGroup(data);
        Map<Long, WAFIPGroup> ipGroupMap = getPortalIPGroup();
        if (ipGroupMap == null) {
            ipGroupMap = new HashMap<>();
        } else if (ipGroupMap.containsKey(ipGroup.getIPGroupID())) {
            LOGGER.log(Level.SEVERE, "Cannot add; portal ip group already exist. Configuration Name: {0}", ipGroup.getName());
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.PORTAL_IP_GROUP_ADD_FAILED);
        }
        ipGroupMap.put(ipGroup.getIPGroupID(), ipGroup);
        putPortalIPGroup(ipGroupMap);
    }

    @Override
    public void removePortalIPGroup(DataFormat data) throws WAFAgentException {
        // Only IP_GROUP_ID selects the portal group; NAME appears only in the log messages. A
        // missing map or an unknown id throws PORTAL_IP_GROUP_DELETE_FAILED.
        String ipGroupName = data.getString("NAME");//No I18N
        long ipGroupId = WAFCommonUtil.toLong(data.get("IP_GROUP_ID"));//No I18N
        Map<Long, WAFIPGroup> ipGroupMap = getPortalIPGroup();
        if (ipGroupMap == null) {
            LOGGER.log(Level.SEVERE, "Cannot delete portal ip group as portal ip-group is not available. Configuration Name: {0}", ipGroupName);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.PORTAL_IP_GROUP_DELETE_FAILED);
        }
        WAFIPGroup storedIPGroup = ipGroupMap.get(ipGroupId);
        if (storedIPGroup == null) {
            LOGGER.log(Level.SEVERE, "Cannot delete portal ip-group, as could not find portal ip-group to be deleted. Configuration Name: {0}", ipGroupName);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.PORTAL_IP_GROUP_DELETE_FAILED);
        }
        ipGroupMap.remove(ipGroupId);
        putPortalIPGroup(ipGroupMap);
    }

    @Override
    public void updatePortalIPGroup(DataFormat data) throws WAFAgentException {
        // The stored portal group is changed in place and the whole map rewritten. A missing map
        // or an unknown id throws PORTAL_IP_GROUP_UPDATE_FAILED.
        String ipGroupName = data.getString("NAME");//No I18N
        long ipGroupId = WAFCommonUtil.toLong(data.get("IP_GROUP_ID"));//No I18N
        Map<Long, WAFIPGroup> ipGroupMap = getPortalIPGroup();
        if (ipGroupMap == null) {
            LOGGER.log(Level.SEVERE, "Cannot update portal ip group as portal ip-group is not available. Configuration Name: {0}", ipGroupName);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.PORTAL_IP_GROUP_UPDATE_FAILED);
        }
        WAFIPGroup storedIPGroup = ipGroupMap.get(ipGroupId);
        if (storedIPGroup == null) {
            LOGGER.log(Level.SEVERE, "Cannot update portal ip-group, as could not find portal ip-group to be update. Configuration Name: {0}", ipGroupName);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.PORTAL_IP_GROUP_UPDATE_FAILED);
        }
        storedIPGroup.update(data);
        putPortalIPGroup(ipGroupMap);
    }

    @Override
    public void addPortalIPConfig(DataFormat ipConfigData) throws WAFAgentException {
        // The entry's own group id picks the portal group, which must already exist, or
        // PORTAL_IP_CONFIG_ADD_FAILED is thrown.
        WAFIP ip = new WAFIP(ipConfigData);
        long ipGroupId = ip.getGroupID();
        Map<Long, WAFIPGroup> ipGroupMap = getPortalIPGroup();
        if (ipGroupMap == null) {
            LOGGER.log(Level.SEVERE, "Cannot find the portal ip group {0}", ipGroupId);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.PORTAL_IP_CONFIG_ADD_FAILED);
        }
        WAFIPGroup storedIPGroup = ipGroupMap.get(ipGroupId);
        if (storedIPGroup == null) {
            LOGGER.log(Level.SEVERE, "Cannot find the portal ip group {0}", ipGroupId);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.PORTAL_IP_CONFIG_ADD_FAILED);
        }
        storedIPGroup.add(ip);
        putPortalIPGroup(ipGroupMap);
    }

    @Override
    public void updatePortalIPConfig(DataFormat ipConfigData) throws WAFAgentException {
        // Same lookup as addPortalIPConfig, with update(ip) on the group. A missing group also
        // throws PORTAL_IP_CONFIG_ADD_FAILED.
        WAFIP ip = new WAFIP(ipConfigData);
        long ipGroupId = ip.getGroupID();
        Map<Long, WAFIPGroup> ipGroupMap = getPortalIPGroup();
        if (ipGroupMap == null) {
            LOGGER.log(Level.SEVERE, "Cannot find the PORTAL ip group {0}", ipGroupId);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.PORTAL_IP_CONFIG_ADD_FAILED);
        }
        WAFIPGroup storedIPGroup = ipGroupMap.get(ipGroupId);
        if (storedIPGroup == null) {
            LOGGER.log(Level.SEVERE, "Cannot find the portal ip group {0}", ipGroupId);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.PORTAL_IP_CONFIG_ADD_FAILED);
        }
        storedIPGroup.update(ip);
        putPortalIPGroup(ipGroupMap);
    }

    @Override
    public void removePortalIPConfig(DataFormat ipConfigData) throws WAFAgentException {
        // Same lookup again, with remove(ip) on the group. Afterwards the full portal group map is
        // stored.
        WAFIP ip = new WAFIP(ipConfigData);
        long ipGroupId = ip.getGroupID();
        Map<Long, WAFIPGroup> ipGroupMap = getPortalIPGroup();
        if (ipGroupMap == null) {
            LOGGER.log(Level.SEVERE, "Cannot find the portal ip group {0}", ipGroupId);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.PORTAL_IP_CONFIG_ADD_FAILED);
        }
        WAFIPGroup storedIPGroup = ipGroupMap.get(ipGroupId);
        if (storedIPGroup == null) {
            LOGGER.log(Level.SEVERE, "Cannot find the portal ip group {0}", ipGroupId);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.PORTAL_IP_CONFIG_ADD_FAILED);
        }
        storedIPGroup.remove(ip);
        putPortalIPGroup(ipGroupMap);
    }

    /**
     * Gives the map to the portal when one is loaded and always stores it, so a null portal still
     * leaves the cache updated.
     */
    private void putPortalIPGroup(Map<Long, WAFIPGroup> ipGroupMap) throws WAFAgentException {
        if (portal != null) {
            portal.setPortalIPGroupMap(ipGroupMap);
        }
        this.configStore.storePortalIPGroup(DataFormatUtil.toDataCollection(ipGroupMap, configStore.getFormatter()));
    }

    @Override
    public void addPortalWhitelistIP(DataFormat whitelistIPData) throws WAFAgentException {
        // The portal's IP group map is passed to both the whitelist lookup and add. A missing
        // whitelist is created empty.
        WAFWhitelistIP whitelistIP = new WAFWhitelistIP(whitelistIPData);
        Map<Long, WAFIPGroup> ipGroupMap = getPortalIPGroup();
        WAFIPWhitelist whitelistIPMap = getPortalWhitelistIP(ipGroupMap);
        if (whitelistIPMap == null) {
            whitelistIPMap = new WAFIPWhitelist();
        }
        whitelistIPMap.add(whitelistIP, ipGroupMap);
        putPortalWhitelistIP(whitelistIPMap);
    }

    @Override
    public void updatePortalWhitelistIP(DataFormat whitelistIPData) throws WAFAgentException {
        // Update needs an existing portal whitelist and throws WHITELIST_IP_MODIFY_FAILED, the
        // same code the app path uses.
        WAFWhitelistIP whitelistIP = new WAFWhitelistIP(whitelistIPData);
        Map<Long, WAFIPGroup> ipGroupMap = getPortalIPGroup();
        WAFIPWhitelist whitelistIPMap = getPortalWhitelistIP(ipGroupMap);
        if (whitelistIPMap == null) {
            LOGGER.log(Level.SEVERE, "whitelist IP is null so cannot update");
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.WHITELIST_IP_MODIFY_FAILED);
        }
        whitelistIPMap.update(whitelistIP, ipGroupMap);
        putPortalWhitelistIP(whitelistIPMap);
    }

    @Override
    public void removePortalWhitelistIp(DataFormat whitelistIPData) throws WAFAgentException {
        // Remove needs an existing portal whitelist and throws WHITELIST_IP_DELETE_FAILED when
        // there is none.
        WAFWhitelistIP whitelistIP = new WAFWhitelistIP(whitelistIPData);
        Map<Long, WAFIPGroup> ipGroupMap = getPortalIPGroup();
        WAFIPWhitelist whitelistIPMap = getPortalWhitelistIP(ipGroupMap);
        if (whitelistIPMap == null) {
            LOGGER.log(Level.SEVERE, "whitelist IP is null");
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.WHITELIST_IP_DELETE_FAILED);
        }
        whitelistIPMap.remove(whitelistIP, ipGroupMap);
        putPortalWhitelistIP(whitelistIPMap);
    }

    /**
     * A null inner whitelist map is stored as an empty map, so the store call always runs.
     */
    private void putPortalWhitelistIP(WAFIPWhitelist whiteListMap) throws WAFAgentException {
        if (portal != null) {
            portal.setPortalIPWhiteListMap(whiteListMap);
        }
        Map<Long, WAFWhitelistIP> map = whiteListMap.getWhitelistIPMap();
        if (map == null) {
            map = new HashMap<>();
        }
        this.configStore.storePortalWhitelistIP(DataFormatUtil.toDataCollection(map, configStore.getFormatter()));
    }

    @Override
    public void addPortalIPThreatActor(DataFormat ipThreatActorData) throws WAFAgentException {
        // The portal's IP group map is passed to the threat actor lookup and to add. A missing
        // threat actor map is created empty.
        WAFIPThreatActor ipThreatActor = new WAFIPThreatActor(ipThreatActorData);
        Map<Long, WAFIPGroup> ipGroupMap = getPortalIPGroup();
        WAFIPThreatActorMap ipThreatActorMap = getPortalIPThreatActor(ipGroupMap);
        if (ipThreatActorMap == null) {
            ipThreatActorMap = new WAFIPThreatActorMap();
        }
        ipThreatActorMap.add(ipThreatActor, ipGroupMap);
        putPortalIPThreatActor(ipThreatActorMap);
    }

    @Override
    public void updatePortalIPThreatActor(DataFormat ipThreatActorData) throws WAFAgentException {
        // Update throws IP_THREAT_ACTOR_MODIFY_FAILED when the portal has no threat actor map.
        WAFIPThreatActor ipThreatActor = new WAFIPThreatActor(ipThreatActorData);
        Map<Long, WAFIPGroup> ipGroupMap = getPortalIPGroup();
        WAFIPThreatActorMap ipThreatActorMap = getPortalIPThreatActor(ipGroupMap);
        if (ipThreatActorMap == null) {
            LOGGER.log(Level.SEVERE, "portal IP threat actor is null so cannot update");
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.IP_THREAT_ACTOR_MODIFY_FAILED);
        }
        ipThreatActorMap.update(ipThreatActor, ipGroupMap);
        putPortalIPThreatActor(ipThreatActorMap);
    }

    @Override
    public void removePortalIPThreatActor(DataFormat ipThreatActorData) throws WAFAgentException {
        // Remove throws IP_THREAT_ACTOR_DELETE_FAILED when the portal has no threat actor map.
        WAFIPThreatActor ipThreatActor = new WAFIPThreatActor(ipThreatActorData);
        Map<Long, WAFIPGroup> ipGroupMap = getPortalIPGroup();
        WAFIPThreatActorMap ipThreatActorMap = getPortalIPThreatActor(ipGroupMap);
        if (ipThreatActorMap == null) {
            LOGGER.log(Level.SEVERE, "Portal IP threat actor is null so cannot delete something thing that is not there");
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.IP_THREAT_ACTOR_DELETE_FAILED);
        }
        ipThreatActorMap.remove(ipThreatActor, ipGroupMap);
        putPortalIPThreatActor(ipThreatActorMap);
    }

    /**
     * A null inner map is stored as an empty map. The portal object is updated only when it is
     * loaded.
     */
    private void putPortalIPThreatActor(WAFIPThreatActorMap ipThreatActorMap) throws WAFAgentException {
        if (portal != null) {
            portal.setPortalIPThreatActorMap(ipThreatActorMap);
        }
        Map<Long, WAFIPThreatActor> map = ipThreatActorMap.getIPThreatActorMap();
        if (map == null) {
            map = new HashMap<>();
        }
        this.configStore.storePortalIPThreatActor(DataFormatUtil.toDataCollection(map, configStore.getFormatter()));
    }

    @Override
    public void addPortalUserThreatActor(DataFormat userThreatActorData) throws WAFAgentException {
        // No IP group map is involved for user threat actors. A missing map is created empty on
        // add.
        WAFUserThreatActor userThreatActor = new WAFUserThreatActor(userThreatActorData);
        WAFUserThreatActorMap userThreatActorMap = getPortalUserThreatActor();
        if (userThreatActorMap == null) {
            userThreatActorMap = new WAFUserThreatActorMap();
        }
        userThreatActorMap.add(userThreatActor);
        putPortalUserThreatActor(userThreatActorMap);
    }

    @Override
    public void updatePortalUserThreatActor(DataFormat userThreatActorData) throws WAFAgentException {
        // Update throws USER_THREAT_ACTOR_MODIFY_FAILED when the portal has no user threat actor
        // map.
        WAFUserThreatActor userThreatActor = new WAFUserThreatActor(userThreatActorData);
        WAFUserThreatActorMap userThreatActorMap = getPortalUserThreatActor();
        if (userThreatActorMap == null) {
            LOGGER.log(Level.SEVERE, "Portal User threat actor is null so cannot update");
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.USER_THREAT_ACTOR_MODIFY_FAILED);
        }
        userThreatActorMap.update(userThreatActor);
        putPortalUserThreatActor(userThreatActorMap);
    }

    @Override
    public void removePortalUserThreatActor(DataFormat userThreatActorData) throws WAFAgentException {
        // Remove throws USER_THREAT_ACTOR_DELETE_FAILED when the portal has no user threat actor
        // map.
        WAFUserThreatActor userThreatActor = new WAFUserThreatActor(userThreatActorData);
        WAFUserThreatActorMap userThreatActorMap = getPortalUserThreatActor();
        if (userThreatActorMap == null) {
            LOGGER.log(Level.SEVERE, "Portal user threat actor is null so cannot delete");
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.USER_THREAT_ACTOR_DELETE_FAILED);
        }
        userThreatActorMap.remove(userThreatActor);
        putPortalUserThreatActor(userThreatActorMap);
    }

    /**
     * Same pattern as putAppUserThreatActor, but aimed at the portal and
     * storePortalUserThreatActor.
     */
    private void putPortalUserThreatActor(WAFUserThreatActorMap userThreatActorMap) throws WAFAgentException {
        if (portal != null) {
            portal.setPortalUserThreatActorMap(userThreatActorMap);
        }
        Map<Long, WAFUserThreatActor> map = userThreatActorMap.getUserThreatActorMap();
        if (map == null) {
            map = new HashMap<>();
        }
        this.configStore.storePortalUserThreatActor(DataFormatUtil.toDataCollection(map, configStore.getFormatter()));
    }

    /**
     * Compares by identity, not equals: the result is true exactly when configStore is the
     * localCacheStore object itself. It turns false once preInitialize swaps in a fetched
     * in-memory store, and true again after postInitialize switches back.
     */
    private boolean isLocalCache() {
        if (configStore == localCacheStore) {
            return true;
        }
        return false;
    }
}
