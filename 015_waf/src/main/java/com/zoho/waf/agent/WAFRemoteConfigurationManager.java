/*
 * Keeps the agent's WAF configuration in step with a control server. At startup it checks whether
 * the on-disk cache still matches this agent and server. If not, it fetches a fresh configuration
 * into an in-memory store, later writes it back to disk and replays any delta sync data. After
 * startup it applies change notifications for apps, portals, policies, rules, IP groups, locations
 * and threat actors: most edits change the live app or portal objects, often via the superclass,
 * then rewrite the whole affected collection through configStore. preInitialize may point
 * configStore and remoteConfigStore at fetched data and postInitialize points them back, so
 * preInitialize must run first.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.error.WAFAgentException.WAFAgentErrorCode;
import com.zoho.waf.agent.instrumentation.WAFJavaInstrumentation;
import com.zoho.waf.agent.ip.WAFIP;
import com.zoho.waf.agent.ip.WAFIPGroup;
import com.zoho.waf.agent.location.WAFCountryLocation;
import com.zoho.waf.agent.location.WAFLocation;
import com.zoho.waf.agent.location.WAFLocation.LOCATION_TYPE;
import com.zoho.waf.agent.location.WAFWorkLocation;
import com.zoho.waf.agent.protection.policy.WAFPolicy;
import com.zoho.waf.agent.protection.policy.WAFPolicy.POLICY_TYPE;
import com.zoho.waf.agent.protection.policy.WAFProtectionPolicyStore;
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
import com.zoho.waf.util.format.DataFormatIterator;
import com.zoho.waf.util.format.DataFormatUtil;
import com.zoho.waf.util.format.FormatFactory;
import com.zoho.waf.util.format.JSONDataFormat;
import com.zoho.waf.util.function.CheckedBiConsumer;
import com.zoho.waf.util.function.CheckedBiFunction;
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

	private final static Logger LOGGER = Logger.getLogger(WAFRemoteConfigurationManager.class.getName());

	/**
	 * Disk-backed cache, kept for the life of the manager; it is the final store after startup
	 * whether or not a fetch happened.
	 */
	private final WAFLocalCacheStore localCacheStore;

	/**
	 * Store that instrumentation configs are read from. It starts as the local cache and points at
	 * the fetched in-memory store between preInitialize and postInitialize when a fetch returns
	 * full data. postInitialize sets it back to the local cache.
	 */
	private WAFRemoteConfigStore remoteConfigStore;

	/**
	 * Whole server response, kept when it carries sync_data children. It is null when no fetch
	 * happened or the response had none, and postInitialize then skips the delta replay.
	 */
	private DataFormat syncData;

	public WAFRemoteConfigurationManager(WAFAgentProxy agentProxy, WAFLocalCacheStore localCacheStore) throws WAFAgentException {
		super(agentProxy, localCacheStore);
		this.localCacheStore = localCacheStore;
		// Both store references start on the disk cache; preInitialize replaces them only when a
		// remote fetch returns full data.
		this.remoteConfigStore = localCacheStore;
	}

	/**
	 * Chooses where configuration comes from before the superclass loads it. When a fetch is
	 * needed and returns full data, configStore and remoteConfigStore point at the new in-memory
	 * store; when it returns nothing, the existing cache stays in use. The heartbeat retry count
	 * is reset to 0 after every fetch attempt, and notification listeners are set up on both
	 * paths.
	 */
	@Override
	protected boolean preInitialize() throws WAFAgentException {
		if (needRemoteFetch()) {
			WAFRemoteConfigStore remoteConfig = newRemoteConfigStore();
			if (remoteConfig != null) {
				this.remoteConfigStore = remoteConfig;
				this.configStore = remoteConfigStore;
			}
			agentProxy.getHeartBeat().setRetry(0);
		} 
		agentProxy.initNotificationListeners();
		return true;
	}
	
	/**
	 * Seeds the heartbeat from cached heartbeat data, then sets the synced data version to -1
	 * whenever the cache cannot be used: agent or heartbeat data missing, base milestone changed,
	 * or control server URL changed. The result is read back from the heartbeat after all checks,
	 * so a -1 left by initHeartBeat itself also forces a fetch.
	 */
	private boolean needRemoteFetch() throws WAFAgentException {
		DataFormat agentData = localCacheStore.getAgent();
		DataFormat heartBeatData = localCacheStore.getHeartBeatData();
		// Initialised before the checks so the -1 markers below land on the heartbeat the rest of
		// startup uses; heartBeatData may still be null here.
		agentProxy.initHeartBeat(heartBeatData);
		if(agentData == null || heartBeatData == null) {
			agentProxy.getHeartBeat().setDataSyncedVersion(-1L);
			LOGGER.log(Level.SEVERE, "Invalid agent data.");
		}
		else {
			// Only the base milestone is compared, so versions that share it reuse the cache; for
			// example 1.5.2 and 1.5.7 both reduce to 5 and match.
			String storedAgentBaseVersion = getBaseMilestone(heartBeatData.getString("AGENT_VERSION"));
			String currentAgentVersion = getBaseMilestone(agentProxy.getWAFAgentMilestone().getVersion());
			// A missing AGENT_VERSION gives null and forces a fetch; a null current version
			// against a non-null stored one also fails the equals check.
			if(storedAgentBaseVersion == null || !storedAgentBaseVersion.equals(currentAgentVersion)) {
				agentProxy.getHeartBeat().setDataSyncedVersion(-1L);
				LOGGER.log(Level.SEVERE, "Invalid milestone . Cached agent version :{0},agent version : {1}. ", 
						new Object[] { storedAgentBaseVersion, currentAgentVersion });				
			} 
			// A cache written against a different control server host counts as stale, as does one
			// with no CONTROL_SERVER_URL at all.
			String cachedControlServerURL = agentData.getString("CONTROL_SERVER_URL");
			if(cachedControlServerURL == null || !agentProxy.getWAFServerHost().equals(cachedControlServerURL)) {
				agentProxy.getHeartBeat().setDataSyncedVersion(-1L);
				LOGGER.log(Level.SEVERE, "Control server URL has been updated. Old URL : {0}, New URL : {1}", 
						new Object[] { cachedControlServerURL, agentProxy.getWAFServerHost() });
			}
		}
		if(agentProxy.getHeartBeat().getDataSyncedVersion() == -1L) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the second segment of a version string. Versions starting with M split on
	 * underscores and others split on dots; the dot is escaped because String.split takes a
	 * regular expression. For example, M10_4_2 gives 4 and 2.3.1 gives 3. A one-segment string
	 * such as 7 comes back unchanged, and null stays null.
	 */
	private String getBaseMilestone(String agentVersion){
		String splitChar = "\\.",  baseMilestone = agentVersion;
		if(agentVersion != null) {
			if (agentVersion.startsWith("M")) {
				splitChar = "_";
			}
			String[] milestoneList = agentVersion.split(splitChar);
			if (milestoneList.length >= 2) {
				baseMilestone = milestoneList[1];
			}
		}
		return baseMilestone;
	}

	/**
	 * Drops the portal, app and agent objects held by the superclass together with the on-disk
	 * cache, so nothing read from the old cache survives into the fetched configuration.
	 */
	private void clearLocalCache() {
		this.portal = null;
		this.app = null;
		this.agent = null;
		this.localCacheStore.clearLocalCache();
	}

	/**
	 * Fetches configuration from the control server and wraps its full data in an in-memory store
	 * keyed by the server host. Delta data is captured before the full-data check, so syncData can
	 * be set even when this returns null. The cache is cleared only once full data is known to
	 * exist; a response without full_data returns null and leaves the cache untouched. Any
	 * GeneralException becomes AGENT_INITIALISATION_FAILED.
	 */
	private WAFRemoteConfigStore newRemoteConfigStore() throws WAFAgentException {
		try { 
			WAFAppDataFetcher configurationFetcher = new WAFAppDataFetcher(agentProxy);
			DataFormat dataFromServer = new JSONDataFormat(configurationFetcher.fetchData());
			agentProxy.getHeartBeat().cleanControlMessageData();
			cacheDeltaData(dataFromServer);
			DataFormat fullData = getFullData(dataFromServer);	
			if(fullData == null) {
				return null;
			}
			LOGGER.log(Level.SEVERE, "Local cache deleted");
			clearLocalCache();
			// The heartbeat is rebuilt from the server's heart_beat_data after the clear,
			// replacing the one seeded from the cache in needRemoteFetch.
			setHeartBeatData(dataFromServer);
			return new WAFRemoteConfigInMemoryStore(this.agentProxy.getWAFServerHost(),fullData);
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "WAF configuration fetch failes with Exception: {0}", new Object[] { e.getMessage() });
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_INITIALISATION_FAILED, e);
		}
	}
	
	/**
	 * Without a heart_beat_data child the heartbeat keeps the state set up from the cache.
	 */
	private void setHeartBeatData(DataFormat fetchedData) {
		if(fetchedData != null) {
			DataFormat heartBeatData = fetchedData.getFirstChildAsFormat("heart_beat_data");
			if(heartBeatData != null) {
				this.agentProxy.initHeartBeat(heartBeatData);
			}
		}
	}
	
	/**
	 * Keeps the entire response, not only its sync_data children, because
	 * WAFDeltaDataSync.updateData is later handed the whole document. Any non-null result from
	 * getAllChildAsFormat counts as present.
	 */
	private void cacheDeltaData(DataFormat fetchedData) {
		if(fetchedData != null) {
			Collection<DataFormat> syncDataCollection = fetchedData.getAllChildAsFormat("sync_data");
			if(syncDataCollection != null) {
				this.syncData = fetchedData;
			}
		}	
	}
	
	/**
	 * Follows full_data and then data. If either level is missing the result is null, which
	 * newRemoteConfigStore takes to mean nothing was fetched.
	 */
	private DataFormat getFullData(DataFormat fetchedData) throws GeneralException {
		if(fetchedData != null) {
			DataFormat fullData = fetchedData.getFirstChildAsFormat("full_data");
			if(fullData != null) {
				return fullData.getFirstChildAsFormat("data");  
			}
		}
		return null;
	}

	/**
	 * Finishes startup after the superclass has loaded configuration from configStore. Fetched
	 * data is copied into the disk cache and both store references are switched back to it, so
	 * later notification edits persist to disk. The heartbeat snapshot is then stored, and
	 * captured delta data is applied on top of the persisted configuration.
	 */
	@Override
	protected void postInitialize() throws WAFAgentException {

		if(isLocalCache() == true) {
			LOGGER.log(Level.INFO, "Configuration are successfully loaded from local cache store directory \"{0}\"", 
					this.localCacheStore.getLocalCacheDir());
		}
		else {	
			// The only place in this class that moves configStore off the local cache is
			// preInitialize, which installs a WAFRemoteConfigInMemoryStore, so this cast matches
			// that path.
			WAFRemoteConfigInMemoryStore fetchRemoteConfigData = (WAFRemoteConfigInMemoryStore) configStore;
			fetchRemoteConfigData.storeToCache(localCacheStore);
			this.configStore = localCacheStore;
			this.remoteConfigStore = localCacheStore;
			LOGGER.log(Level.INFO, "Configuration are successfully loaded from remote config and cached local store directory \"{0}\"", 
					this.localCacheStore.getLocalCacheDir());
		}
		// Written straight to the disk cache on both paths; in the fetched case this happens after
		// the fetched configuration has been cached.
		DataFormat dataSync = agentProxy.getHeartBeat().getData(FormatFactory.JSON);
		localCacheStore.storeHeartBeat(dataSync);
		if(syncData != null) {
			// Delta data is replayed only after the full data is on disk, so its updates land in
			// the cached copy rather than in the in-memory store.
			WAFDeltaDataSync deltaSync = new WAFDeltaDataSync(agentProxy, localCacheStore);
			deltaSync.updateData(syncData);
			// A non-null control message status after the replay re-initialises the heartbeat
			// scheduler through reIniHeartBeatScheduler(0L, true).
			if(agentProxy.getHeartBeat().getControlMessageStatus() != null) {
				agentProxy.reIniHeartBeatScheduler(0L, true);
			}
			LOGGER.log(Level.INFO, "Sync data has been loaded");
		}
	}

	/**
	 * Reports success without reloading anything.
	 */
	@Override
	public boolean reInitialize() throws WAFAgentException {
		return true;
	}

	/**
	 * No default protection policy is supplied; null is returned unconditionally.
	 */
	@Override
	protected WAFProtectionPolicy getDefaultProtectionPolicy() throws WAFAgentException {
		return null;
	}

	/**
	 * The attack indicator list is built only after the superclass has loaded the app
	 * configurations.
	 */
	@Override
	protected void initAppConfigurations(Map<String, WAFConfiguration> appConfigurations) throws WAFAgentException {
		super.initAppConfigurations(appConfigurations);
		agentProxy.initAttackIndicatorList();
	}

	/**
	 * Reads from remoteConfigStore, so after a fetch the instrumentation settings come from the
	 * fetched data rather than the old cache. Each entry becomes one WAFJavaInstrumentation. When
	 * isValid rejects the collection the result is null, not an empty list.
	 */
	@Override
	protected Collection<WAFJavaInstrumentation> getInstrumentationConfigs() throws WAFAgentException {
		Collection<DataFormat> instrumentConfigurationsData = this.remoteConfigStore.getJavaInstrumentationConfig();
		if(WAFCommonUtil.isValid(instrumentConfigurationsData) == true) {
			Collection<WAFJavaInstrumentation> javaInstrumentationConfigs = new ArrayList<>();	
			for(DataFormat instrumentConfigurationData : instrumentConfigurationsData) {
				WAFJavaInstrumentation javaInstrumentation = new WAFJavaInstrumentation(instrumentConfigurationData);
				javaInstrumentationConfigs.add(javaInstrumentation);
			}
			return javaInstrumentationConfigs;
		}
		return null;
	}

	@Override
	protected WAFAppAPIConfiguration getAppAPIConfiguration() throws WAFAgentException {
		// The server is asked for app APIs only when API discovery is on and configuration came
		// from the disk cache. After a fresh fetch, or when the server returns nothing, the
		// superclass builds the configuration from the store.
		if (agentProxy.isApiDiscoveryEnabled() && isLocalCache()) {
			try {
				Collection<DataFormat> appAPIConfigurationData = cacheAndGetAppAPIsFromServer();
				if(appAPIConfigurationData != null && !appAPIConfigurationData.isEmpty()) {
					return toAppAPIConfiguration(appAPIConfigurationData);
				}
			} catch (GeneralException e) {
				// A GeneralException from conversion or storage is reported as
				// APP_API_INITIALIZATION_FAILED.
				LOGGER.log(Level.SEVERE, "App API fetch and cache from the server failed.");
				throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_INITIALIZATION_FAILED, e);
			}
		}
		return super.getAppAPIConfiguration();
	}
	
	/**
	 * Fetches the app API list, stores it through configStore and returns it as DataFormat
	 * entries. A null or empty array stores nothing and returns null; a failed server call is
	 * rethrown as APP_API_INITIALIZATION_FAILED.
	 */
	private Collection<DataFormat> cacheAndGetAppAPIsFromServer () throws GeneralException {
		WAFAppAPIGet appAPIFetch = new WAFAppAPIGet(agentProxy);
		JSONArray appAPIConfigurationArray;
		try {
			appAPIConfigurationArray = appAPIFetch.getDataCollection();
		} catch (WAFAgentServerCallException e) {
			LOGGER.log(Level.SEVERE, "APP api initialization failed. Exception: {0}",e.getMessage());
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_INITIALIZATION_FAILED, e);
		}
		Collection<DataFormat> appAPIConfigurationDatas = null;
		if (appAPIConfigurationArray != null && appAPIConfigurationArray.length() > 0) {
			appAPIConfigurationDatas = JSONUtil.toDataFormat(appAPIConfigurationArray);
			configStore.storeAppAPI(appAPIConfigurationDatas);
		}
		return appAPIConfigurationDatas;
	}

	/**
	 * App configurations are keyed by name, and a name already present is rejected. A missing map
	 * is started fresh so the first add succeeds, and the whole map, not just the new entry, is
	 * then persisted.
	 */
	@Override
	public void addAppConfiguration(WAFConfiguration configuration) throws WAFAgentException {
		String name = configuration.getName();
		Map<String, WAFConfiguration> appConfiguration = getAppConfigurations();
		if (appConfiguration == null) {
			appConfiguration = new HashMap<>();
		} else if (appConfiguration.containsKey(name)) {
			LOGGER.log(Level.SEVERE, "Cannot add app configuration as already exist. Configuration Name: {0}", name);
			throw new WAFAgentException(WAFAgentErrorCode.APP_CONFIGURATION_ADD_FAILED);
		}
		appConfiguration.put(name, configuration);
		putAppConfiguration(appConfiguration);
	}

	/**
	 * Both the map and the name must already exist; the entry is replaced whole rather than
	 * merged.
	 */
	@Override
	public void updateAppConfiguration(WAFConfiguration configuration) throws WAFAgentException {
		String name = configuration.getName();
		Map<String, WAFConfiguration> appConfiguration = getAppConfigurations();
		if (appConfiguration == null) {
			LOGGER.log(Level.SEVERE, "Cannot update app configuration as app configurations are not available. Configuration Name: {0}", name);
			throw new WAFAgentException(WAFAgentErrorCode.APP_CONFIGURATION_UPDATE_FAILED);
		} else if (appConfiguration.containsKey(name) == false) {
			LOGGER.log(Level.SEVERE, "Cannot update app configuration, as could not find app configuration to be update. Configuration Name: {0}", name);
			throw new WAFAgentException(WAFAgentErrorCode.APP_CONFIGURATION_UPDATE_FAILED);
		}
		appConfiguration.put(name, configuration);
		putAppConfiguration(appConfiguration);
	}

	/**
	 * Fails when the map or the name is missing; after removal the remaining map, possibly empty,
	 * is persisted.
	 */
	@Override
	public void removeAppConfiguration(WAFConfiguration configuration) throws WAFAgentException {
		String name = configuration.getName();
		Map<String, WAFConfiguration> appConfiguration = getAppConfigurations();
		if (appConfiguration == null) {
			LOGGER.log(Level.SEVERE, "Cannot remove app configuration as app configurations are not available. Configuration Name: {0}", name);
			throw new WAFAgentException(WAFAgentErrorCode.APP_CONFIGURATION_REMOVE_FAILED);
		} else if (appConfiguration.containsKey(name) == false) {
			LOGGER.log(Level.SEVERE, "Cannot remove app configuration, as could not find app configuration to be removed. Configuration Name: {0}", name);
			throw new WAFAgentException(WAFAgentErrorCode.APP_CONFIGURATION_REMOVE_FAILED);
		}
		appConfiguration.remove(name);
		putAppConfiguration(appConfiguration);
	}
	
	/**
	 * Same rules as addAppConfiguration, applied to portal configurations.
	 */
	@Override
	public void addPortalConfiguration(WAFConfiguration configuration) throws WAFAgentException {
		String name = configuration.getName();
		Map<String, WAFConfiguration> portalConfiguration = getPortalConfigurations();
		if (portalConfiguration == null) {
			portalConfiguration = new HashMap<>();
		} else if (portalConfiguration.containsKey(name)) {
			LOGGER.log(Level.SEVERE, "Cannot add portal configuration as already exist. Configuration Name: {0}", name);
			throw new WAFAgentException(WAFAgentErrorCode.PORTAL_CONFIGURATION_ADD_FAILED);
		}
		portalConfiguration.put(name, configuration);
		putPortalConfiguration(portalConfiguration);		
	}
		
	/**
	 * Same rules as updateAppConfiguration, applied to portal configurations.
	 */
	@Override
	public void updatePortalConfiguration(WAFConfiguration configuration) throws WAFAgentException {
		String name = configuration.getName();
		Map<String, WAFConfiguration> portalConfiguration = getPortalConfigurations();
		if (portalConfiguration == null) {
			LOGGER.log(Level.SEVERE, "Cannot update portal configuration as portal configurations are not available. Configuration Name: {0}", name);
			throw new WAFAgentException(WAFAgentErrorCode.PORTAL_CONFIGURATION_UPDATE_FAILED);
		} else if (portalConfiguration.containsKey(name) == false) {
			LOGGER.log(Level.SEVERE, "Cannot update portal configuration, as could not find portal configuration to be update. Configuration Name: {0}", name);
			throw new WAFAgentException(WAFAgentErrorCode.PORTAL_CONFIGURATION_UPDATE_FAILED);
		}
		portalConfiguration.put(name, configuration);
		putPortalConfiguration(portalConfiguration);
	}

	/**
	 * Same rules as removeAppConfiguration, applied to portal configurations.
	 */
	@Override
	public void removePortalConfiguration(WAFConfiguration configuration) throws WAFAgentException {
		String name = configuration.getName();
		Map<String, WAFConfiguration> portalConfiguration = getPortalConfigurations();
		if (portalConfiguration == null) {
			LOGGER.log(Level.SEVERE, "Cannot remove portal configuration as portal configurations are not available. Configuration Name: {0}", name);
			throw new WAFAgentException(WAFAgentErrorCode.PORTAL_CONFIGURATION_REMOVE_FAILED);
		} else if (portalConfiguration.containsKey(name) == false) {
			LOGGER.log(Level.SEVERE, "Cannot remove portal configuration, as could not find portal configuration to be removed. Configuration Name: {0}", name);
			throw new WAFAgentException(WAFAgentErrorCode.PORTAL_CONFIGURATION_REMOVE_FAILED);
		}
		portalConfiguration.remove(name);
		putPortalConfiguration(portalConfiguration);
	}

	/**
	 * Updates the live app object when one is loaded, then rewrites the complete app configuration
	 * collection through configStore; the store is written even when app is null.
	 */
	private void putAppConfiguration(Map<String, WAFConfiguration> appConfiguration) throws WAFAgentException {
		if (app != null) {
			app.setConfiguration(appConfiguration);
		}
		configStore.storeAppConfiguration(DataFormatUtil.toDataCollection(appConfiguration, configStore.getFormatter()));
	}

	/**
	 * Portal counterpart of putAppConfiguration, with the same write-even-when-null behaviour.
	 */
	private void putPortalConfiguration(Map<String, WAFConfiguration> portalConfiguration) throws WAFAgentException {
		if (portal != null) {
			portal.setConfiguration(portalConfiguration);
		}
		configStore.storePortalConfiguration(DataFormatUtil.toDataCollection(portalConfiguration, configStore.getFormatter()));
	}

	/**
	 * Each regex change lets the superclass edit the live app first, then persists the app's full
	 * regex map.
	 */
	@Override
	public void addAppRegex(WAFRegex appRegex) throws WAFAgentException {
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

	/**
	 * Reads the map from the live app after the superclass edit. A null map writes nothing, so the
	 * stored copy keeps its previous contents.
	 */
	private void storeAppRegexes() throws WAFAgentException {
		Map<String, WAFRegex> appRegexes = app.getAppRegex();
		if (appRegexes != null) {
			configStore.storeAppRegexes(DataFormatUtil.toDataCollection(appRegexes, configStore.getFormatter()));
		}
	}

	/**
	 * The superclass applies the change to the live app; the resulting protection settings are
	 * then written whole, or not at all when the app has none.
	 */
	@Override
	public void updateAppProtection(DataFormat data) throws WAFAgentException {
		super.updateAppProtection(data);
		AppProtection updatedAppProtection = app.getAppProtection();
		if (updatedAppProtection != null) {
			configStore.storeAppProtection(updatedAppProtection.getData(configStore.getFormatter()));
		}
	}

	/**
	 * Same pattern as the regex methods: superclass edit first, then the full default request
	 * header map is persisted.
	 */
	@Override
	public void addAppDefaultReqHeader(WAFAppHttpAPIRequestHeader appRequestHeader) throws WAFAgentException {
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

	/**
	 * A null header map skips the write and leaves the stored headers unchanged.
	 */
	private void storeAppDefaultReqHeaders() throws WAFAgentException {
		Map<String, WAFAppHttpAPIRequestHeader> appDefaultRequestHeaders = app.getDefaultRequestHeaders();
		if (appDefaultRequestHeaders != null) {
			configStore.storeAppDefaultReqHeaders(DataFormatUtil.toDataCollection(appDefaultRequestHeaders, configStore.getFormatter()));
		}
	}

	/**
	 * Default parameters follow the same edit-then-persist pattern as request headers.
	 */
	@Override
	public void addAppDefaultParam(WAFAppHttpAPIParam appParam) throws WAFAgentException  {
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
		Map<String, WAFAppHttpAPIParam> appDefaultParams = app.getDefaultParams();
		if (appDefaultParams != null) {
			configStore.storeAppDefaultParams(DataFormatUtil.toDataCollection(appDefaultParams, configStore.getFormatter()));
		}
	}

	/**
	 * Default cookies follow the same edit-then-persist pattern as request headers.
	 */
	@Override
	public void addAppDefaultCookie(WAFAppHttpAPICookie appCookie) throws WAFAgentException {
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
		Map<String, WAFAppHttpAPICookie> appDefaultCookies = app.getDefaultCookieMap();
		if (appDefaultCookies != null) {
			configStore.storeAppDefaultCookie(DataFormatUtil.toDataCollection(appDefaultCookies, configStore.getFormatter()));
		}
	}

	/**
	 * API protection rules follow the same edit-then-persist pattern, storing the full rule map
	 * after each change.
	 */
	@Override
	public void addAppApiProtection(DataFormat apiProtectionRuleData) throws WAFAgentException {
		super.addAppApiProtection(apiProtectionRuleData);
		storeAppAPIProtectionRules();
	}

	@Override
	public void updateAppApiProtection(DataFormat apiProtectionRuleData) throws WAFAgentException {
		super.updateAppApiProtection(apiProtectionRuleData);
		storeAppAPIProtectionRules();
	}

	@Override
	public void removeAppApiProtection(DataFormat apiProtectionRuleData) throws WAFAgentException {
		super.removeAppApiProtection(apiProtectionRuleData);
		storeAppAPIProtectionRules();
	}

	private void storeAppAPIProtectionRules() throws WAFAgentException {
		Map<String, HttpAPIProtectionRule> apiProtectionRules = app.getAPIProtectionRules();
		if (apiProtectionRules != null) {
			configStore.storeAppAPIProtections(DataFormatUtil.toDataCollection(apiProtectionRules, configStore.getFormatter()));
		}
	}

	/**
	 * App API changes go through the superclass, then the complete API list across all protocols
	 * is stored.
	 */
	@Override
	public void addAppAPI(WAFAppAPI api) throws WAFAgentException {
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

	/**
	 * Flattens the APIs of every protocol configuration into one list, in the order the protocol
	 * map yields them, and replaces the stored API list with it.
	 */
	private void storeAppAPIs() throws WAFAgentException {
		WAFAppAPIConfiguration appAPIConfiguration = app.getAppAPIConfiguration();
		if (appAPIConfiguration != null) {
			Collection<DataFormat> apiDataCollection = new ArrayList<>();
			for (WAFAppAPIConfiguration config : appAPIConfiguration.getProtocolConfiguration().values()) {
				config.getAPIs().stream()
				.map(api -> api.getData(configStore.getFormatter()))
				.forEach(apiDataCollection::add);
			}
			configStore.storeAppAPI(apiDataCollection);
		}
	}

	/**
	 * Policies are matched by auto ID, and a duplicate ID is rejected. The new policy is appended
	 * to the collection from getPolicies, pushed to the live app when present, and the full list
	 * persisted.
	 */
	@Override
	public void addPolicy(WAFProtectionPolicy policy) throws WAFAgentException {
		Collection<WAFProtectionPolicy> policies = getPolicies();
		if (policies == null) {
			policies = new ArrayList<>();
		} else if (policies.stream().anyMatch(existingPolicy -> existingPolicy.getPolicyAutoId() == policy.getPolicyAutoId())) {
			LOGGER.log(Level.SEVERE, "Cannot add policy as already exist. Policy Auto ID: {0}", policy.getPolicyAutoId());
			throw new WAFAgentException(WAFAgentErrorCode.APP_POLICY_ADD_FAILED);
		}
		policies.add(policy);
		setPolicies(policies, app);
		configStore.storePolicy(DataFormatUtil.toDataCollection(policies, configStore.getFormatter()));
	}

	/**
	 * Replaces the policy that has the same auto ID with one built from the incoming policy but
	 * carrying the cached policy's rules, so a policy update never changes its rule list. Rules
	 * change only through the rule methods, and policy order is kept.
	 */
	@Override
	public void updatePolicy(WAFProtectionPolicy policy) throws WAFAgentException {
		Collection<WAFProtectionPolicy> updatedPolicies = new ArrayList<>();
		Collection<WAFProtectionPolicy> cachedPolicies = getPolicies();
		updatePolicy(cachedPolicies, updatedPolicies, WAFAgentErrorCode.APP_POLICY_UPDATE_FAILED, policy, (policies, cachedPolicy) -> {
			WAFProtectionPolicy.Builder updatedPolicyBuilder = new WAFProtectionPolicy.Builder(policy);
			try {
				// A RuleException while copying the rules aborts with
				// APP_RULE_POLICY_UPDATE_FAILED before anything is stored.
				if (cachedPolicy.getRules() != null) {
					updatedPolicyBuilder.rules(cachedPolicy.getRules());
				}
			} catch (RuleException e) {
				LOGGER.log(Level.SEVERE, "Policy Rule init failed. Policy Id: {0}, Exception: {1}", new Object[] { policy.getPolicyAutoId(), e.getMessage() });
				throw new WAFAgentException(WAFAgentErrorCode.APP_RULE_POLICY_UPDATE_FAILED, e);
			}
			policies.add((WAFProtectionPolicy) updatedPolicyBuilder.build());
		});
		setPolicies(updatedPolicies, app);
		configStore.storePolicy(DataFormatUtil.toDataCollection(updatedPolicies, configStore.getFormatter()));
	}

	/**
	 * The NULL consumer adds nothing in place of the match, so the matched policy is dropped and
	 * the rest keep their order.
	 */
	@Override
	public void removePolicy(WAFProtectionPolicy policy) throws WAFAgentException {
		Collection<WAFProtectionPolicy> updatedPolicies = new ArrayList<>();
		Collection<WAFProtectionPolicy> cachedPolicies = getPolicies();
		updatePolicy(cachedPolicies, updatedPolicies, WAFAgentErrorCode.APP_POLICY_REMOVE_FAILED, policy, CheckedBiConsumer.NULL());
		setPolicies(updatedPolicies, app);
		configStore.storePolicy(DataFormatUtil.toDataCollection(updatedPolicies, configStore.getFormatter()));
	}

	/**
	 * Copies cachedPolicies into updatedPolicies, letting policyListUpdator decide what replaces
	 * the first policy whose auto ID matches. For example, cached IDs 3, 7, 9 with target 7 give
	 * 3, then whatever the updator adds, then 9. The cached collection itself is left as it was. A
	 * missing ID or a null collection throws the supplied error code, and the caller then stores
	 * nothing.
	 */
	private void updatePolicy(
			Collection<WAFProtectionPolicy> cachedPolicies,
			Collection<WAFProtectionPolicy> updatedPolicies,
			WAFAgentErrorCode agentErrorCode,
			WAFProtectionPolicy policy,
			CheckedBiConsumer<Collection<WAFProtectionPolicy>, WAFProtectionPolicy, WAFAgentException> policyListUpdator) throws WAFAgentException {
		long policyAutoId = policy.getPolicyAutoId();
		if (cachedPolicies != null) {
			Iterator<WAFProtectionPolicy> cachedPoliciesIterator = cachedPolicies.iterator();
			while (cachedPoliciesIterator.hasNext()) {
				WAFProtectionPolicy cachedPolicy = cachedPoliciesIterator.next();
				if (cachedPolicy.getPolicyAutoId() == policyAutoId) {
					policyListUpdator.accept(updatedPolicies, cachedPolicy);
					// Only the first match is edited; later entries, including any with the same
					// ID, are copied as they are.
					cachedPoliciesIterator.forEachRemaining(updatedPolicies::add);
					return;
				}
				updatedPolicies.add(cachedPolicy);
			}
			LOGGER.log(Level.SEVERE, "Policy not found. Policy Id: {1}", new Object[] { agentErrorCode, policyAutoId });
			throw new WAFAgentException(agentErrorCode);
		}
		LOGGER.log(Level.SEVERE, "No policies available. Policy Id: {1}", new Object[] { agentErrorCode, policyAutoId });
		throw new WAFAgentException(agentErrorCode);
	}
	
	/**
	 * A rule whose auto ID already exists in the policy is rejected. Otherwise the rule is
	 * appended at the end of a new list, and a policy with no rules gets a single-element list.
	 */
	@Override
	public void addPolicyRule(DataFormat ruleData) throws WAFAgentException {
		policyRuleListReplace(WAFAgentErrorCode.APP_RULE_POLICY_ADD_FAILED, ruleData, (policyId, existingRuleList, rule) -> {
			if (existingRuleList == null) {
				return Arrays.asList(rule);
			}
			for (Rule existingRule : existingRuleList) {
				if (existingRule.getRuleAutoId() == rule.getRuleAutoId()) {
					LOGGER.log(Level.SEVERE, "Rule already found in Policy. Data: {0}, Policy Id: {1}, Rule Id: {2}", new Object[] { ruleData.getOriginal(), policyId, rule.getRuleAutoId() });
					throw new WAFAgentException(WAFAgentErrorCode.APP_RULE_POLICY_ADD_FAILED);
				}
			}
			return Stream
					.concat(existingRuleList.stream(), Stream.of(rule))
					.collect(Collectors.toList());
		});
	}
	
	/**
	 * The editor adds the new rule where the old one stood, keeping rule order; a rule that is not
	 * found is appended instead.
	 */
	@Override
	public void updatePolicyRule(DataFormat ruleData) throws WAFAgentException {
		policyRuleListEdit(WAFAgentErrorCode.APP_RULE_POLICY_UPDATE_FAILED, ruleData, (rules, rule) -> {
			rules.add(rule);
			return rules;
		});
	}
		
	/**
	 * The editor adds nothing, so the matched rule is dropped; a missing rule only logs a warning
	 * and leaves the list as it was.
	 */
	@Override
	public void removePolicyRule(DataFormat ruleData) throws WAFAgentException {
		policyRuleListEdit(WAFAgentErrorCode.APP_RULE_POLICY_REMOVE_FAILED, ruleData, (rules, rule) -> {
			return rules;
		});
	}

	/**
	 * Rebuilds the policy's rule list around the rule with the same auto ID: earlier rules are
	 * copied, ruleEditor adds the replacement if any, then the remaining rules follow. For rule
	 * IDs 1, 2, 3 and an edit of 2, update yields 1, new 2, 3 and remove yields 1, 3. The editor's
	 * return value is ignored, so an editor must add to the list it is given.
	 */
	private void policyRuleListEdit(
			WAFAgentErrorCode agentErrorCode,
			DataFormat ruleData,
			BiFunction<Collection<Rule>, Rule, Collection<Rule>> ruleEditor) throws WAFAgentException {
		policyRuleListReplace(agentErrorCode, ruleData, (policyId, existingRules, rule) -> {
			List<Rule> rules = new ArrayList<>();
			if (existingRules != null) {
				Iterator<Rule> iterator = existingRules.iterator();
				while (iterator.hasNext()) {
					Rule existingRule = iterator.next();
					if (existingRule.getRuleAutoId() == rule.getRuleAutoId()) {
						ruleEditor.apply(rules, rule);
						iterator.forEachRemaining(rules::add);
						return rules;
					}
					rules.add(existingRule);
				}
				// Not finding the rule is only a warning; the editor still runs, so an update of a
				// missing rule behaves like an add.
				LOGGER.log(Level.WARNING, "Rule not found in Policy. RuleId : {0} Data: {1}, Policy Id: {2}", new Object[] { rule.getRuleAutoId(), ruleData.getOriginal(), policyId });
				ruleEditor.apply(rules, rule);
			} else {
				LOGGER.log(Level.WARNING, "No Rules available for the Policy. RuleId : {0} Data: {1}, Policy Id: {2}", new Object[] { rule.getRuleAutoId(), ruleData.getOriginal(), policyId });
				ruleEditor.apply(rules, rule);
			}
			return rules;
		});
	}

	/**
	 * Shared path for the policy rule methods. It builds a Rule from ruleData through the rule
	 * engine, finds the policy named by POLICY_AUTO_ID, rebuilds that policy with the list
	 * ruleListReplacer returns, and persists the full policy list with the others unchanged and in
	 * order. A missing policy, or no policies at all, stores nothing and throws the supplied code.
	 * A RuleException, including one raised while parsing the rule before the lookup, becomes
	 * RULE_NOTIFICATION_FAILED.
	 */
	private void policyRuleListReplace(
			WAFAgentErrorCode agentErrorCode,
			DataFormat ruleData,
			TriCheckedFunction<Long, Collection<Rule>, Rule, Collection<Rule>, WAFAgentException> ruleListReplacer) throws WAFAgentException {
		try {
			RuleEngineManager ruleEngineManager = WAFAgentRuleEngineManager.getInstance();
			Collection<WAFProtectionPolicy> updatedPolicies = new ArrayList<>();
			Collection<WAFProtectionPolicy> cachedPolicies = getPolicies();
			long policyId = WAFCommonUtil.toLong(ruleData.get("POLICY_AUTO_ID"));
			Rule rule = ruleEngineManager.getRuleInstance(ruleData);
			if (cachedPolicies != null) {
				Iterator<WAFProtectionPolicy> cachedPoliciesIterator = cachedPolicies.iterator();
				while (cachedPoliciesIterator.hasNext()) {
					WAFProtectionPolicy cachedPolicy = cachedPoliciesIterator.next();
					if (cachedPolicy.getPolicyAutoId() == policyId) {
						WAFProtectionPolicy.Builder updatedPolicyBuilder = new WAFProtectionPolicy.Builder(cachedPolicy);
						Collection<Rule> existingRules = cachedPolicy.getRules();
						Collection<Rule> rules = ruleListReplacer.apply(policyId, existingRules, rule);
						// A null list leaves the builder with the rules copied from the cached
						// policy.
						if (rules != null) {
							updatedPolicyBuilder.rules(rules);
						}
						updatedPolicies.add((WAFProtectionPolicy) updatedPolicyBuilder.build());
						cachedPoliciesIterator.forEachRemaining(updatedPolicies::add);
						setPolicies(updatedPolicies, app);
						configStore.storePolicy(DataFormatUtil.toDataCollection(updatedPolicies, configStore.getFormatter()));
						return;
					}
					updatedPolicies.add(cachedPolicy);
				}
				LOGGER.log(Level.SEVERE, "Policy not found. Data: {0}, Policy Id: {1}", new Object[] { ruleData.getOriginal(), policyId });
				throw new WAFAgentException(agentErrorCode);
			}
			LOGGER.log(Level.SEVERE, "No policies available. Data: {0}, Policy Id: {1}", new Object[] { ruleData.getOriginal(), policyId });
			throw new WAFAgentException(agentErrorCode);
		} catch (RuleException e) {
			LOGGER.log(Level.SEVERE, "Polic Rule Notification failed. Data: {0}, Exception: {1}", new Object[] { ruleData.getOriginal(), e.getMessage() });
			throw new WAFAgentException(WAFAgentErrorCode.RULE_NOTIFICATION_FAILED, e);
		} 
	}

	/**
	 * With no live app the change is only persisted, not applied in memory.
	 */
	private void setPolicies (Collection<WAFProtectionPolicy> updatedPolicies, WAFApp app) {
		if (app != null) {
			app.setPolicies(updatedPolicies);
		}
	}

	/**
	 * TYPE must name a POLICY_TYPE constant exactly, since Enum.valueOf throws for any other
	 * string. The new policy is parsed before any list is touched, so a RuleException aborts with
	 * PROTECTION_POLICY_ADD_FAILED and nothing changes. The chosen type's list is rebuilt from
	 * cached data plus the new policy, set on the portal or app, and persisted as JSON.
	 */
	@Override
	public void addProtectionPolicy(DataFormat policyData) throws WAFAgentException {
		String type = policyData.getString("TYPE");
		WAFPolicy.POLICY_TYPE policyType = WAFPolicy.POLICY_TYPE.valueOf(type);
		com.zoho.waf.agent.protection.policy.WAFProtectionPolicy newProtectionPolicy = null;
		try {
			newProtectionPolicy = com.zoho.waf.agent.protection.policy.WAFProtectionPolicy.getInstance(policyData);
		} catch (RuleException ex) {
			LOGGER.log(Level.SEVERE,
					"Cannot add protection policy {0} with id {1}, due to exception {2}, discarding the add opertaion",
					new Object[] { policyData.getString("NAME"), String.valueOf(policyData.get("POLICY_AUTO_ID")), ex.getMessage() });
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.PROTECTION_POLICY_ADD_FAILED, ex);
		}
		switch (policyType) {
		case PORTAL:
			WAFProtectionPolicyStore protectonPolicyStore = addProtectionPolicy(configStore.getPortalProtectionPolicy(), newProtectionPolicy);
			portal.setPortalProtectionPolicy(protectonPolicyStore);
			configStore.storePortalProtectionPolicy(protectonPolicyStore.getData(FormatFactory.JSON));
			break;

		case APP:
			protectonPolicyStore = addProtectionPolicy(configStore.getAppProtectionPolicy(), newProtectionPolicy);
			app.setAppProtectionPolicy(protectonPolicyStore);
			configStore.storeAppProtectionPolicy(protectonPolicyStore.getData(FormatFactory.JSON));
			break;

		case API:
			protectonPolicyStore = addProtectionPolicy(configStore.getAPIProtectionPolicy(), newProtectionPolicy);
			app.setAPIProtectionPolicy(protectonPolicyStore);
			configStore.storeAPIProtectionPolicy(protectonPolicyStore.getData(FormatFactory.JSON));
			break;
		}
	}

	/**
	 * Re-parses every cached policy of one type and appends the new one at the end; a null
	 * iterator means there are no cached policies. Cached entries that fail to parse are logged
	 * and left out, so the rewritten list no longer holds them.
	 */
	private WAFProtectionPolicyStore addProtectionPolicy(DataFormatIterator cachedPolicyItr, com.zoho.waf.agent.protection.policy.WAFProtectionPolicy newProtectionPolicy) throws WAFAgentException {
		WAFProtectionPolicyStore protectonPolicyStore = new WAFProtectionPolicyStore();
		while (cachedPolicyItr != null && cachedPolicyItr.hasNext()) {
			DataFormat cachedProtectionPolicyData = (DataFormat) cachedPolicyItr.next();
			try {
				protectonPolicyStore.add(com.zoho.waf.agent.protection.policy.WAFProtectionPolicy.getInstance(cachedProtectionPolicyData));
			} catch (RuleException ex) {
				LOGGER.log(Level.SEVERE,
						"Protection Policy {0} with id {1} initialization failed while loading from cache, due to exception : {2}, logging the exception and ignoring the policy",
						new Object[] {  cachedProtectionPolicyData.getString("NAME"), String.valueOf(cachedProtectionPolicyData.get("POLICY_AUTO_ID")), ex.getMessage() });					
			}
		}
		protectonPolicyStore.add(newProtectionPolicy);
		return protectonPolicyStore;
	}

	/**
	 * Works like addProtectionPolicy, but the helper replaces the policy in place and can also
	 * move it between types; a parse failure aborts with PROTECTION_POLICY_UPDATE_FAILED.
	 */
	@Override
	public void updateProtectionPolicy(DataFormat policyData) throws WAFAgentException {
		String type = policyData.getString("TYPE");
		WAFPolicy.POLICY_TYPE policyType = WAFPolicy.POLICY_TYPE.valueOf(type);
		com.zoho.waf.agent.protection.policy.WAFProtectionPolicy updatedProtectionPolicy = null;
		try {
			updatedProtectionPolicy = com.zoho.waf.agent.protection.policy.WAFProtectionPolicy.getInstance(policyData);
		} catch (RuleException ex) {
			LOGGER.log(Level.SEVERE,
					"Cannot update protection policy {0} with id {1}, due to exception {2}, discarding the update operation",
					new Object[] { policyData.getString("NAME"), String.valueOf(policyData.get("POLICY_AUTO_ID")), ex.getMessage() });
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.PROTECTION_POLICY_UPDATE_FAILED, ex);
		}
		switch (policyType) {
		case PORTAL:
			WAFProtectionPolicyStore protectionPolicyStore = updateProtectionPolicy(configStore.getPortalProtectionPolicy(), updatedProtectionPolicy, POLICY_TYPE.PORTAL);
			portal.setPortalProtectionPolicy(protectionPolicyStore);
			configStore.storePortalProtectionPolicy(protectionPolicyStore.getData(FormatFactory.JSON));
			break;

		case APP:
			protectionPolicyStore = updateProtectionPolicy(configStore.getAppProtectionPolicy(), updatedProtectionPolicy, POLICY_TYPE.APP);
			app.setAppProtectionPolicy(protectionPolicyStore);
			configStore.storeAppProtectionPolicy(protectionPolicyStore.getData(FormatFactory.JSON));
			break;

		case API:
			protectionPolicyStore = updateProtectionPolicy(configStore.getAPIProtectionPolicy(), updatedProtectionPolicy, POLICY_TYPE.API);
			app.setAPIProtectionPolicy(protectionPolicyStore);
			configStore.storeAPIProtectionPolicy(protectionPolicyStore.getData(FormatFactory.JSON));
			break;
		}
	}

	/**
	 * Replaces the cached policy with the matching auto ID in place. When no entry of this type
	 * matches, the policy is appended here and removed from the other two types' lists, which
	 * covers a policy whose type changed. For example, policy 42 stored under PORTAL and updated
	 * with TYPE APP is appended to the APP list, while the PORTAL and API lists are rewritten
	 * without 42. Those other lists are set and stored here, before the caller stores this type's
	 * list.
	 */
	private WAFProtectionPolicyStore updateProtectionPolicy(DataFormatIterator cachedPolicyItr, com.zoho.waf.agent.protection.policy.WAFProtectionPolicy updatedProtectionPolicy, POLICY_TYPE policyType) throws WAFAgentException {
		WAFProtectionPolicyStore protectonPolicyStore = new WAFProtectionPolicyStore();
		com.zoho.waf.agent.protection.policy.WAFProtectionPolicy cachedProtectionPolicy = null;
		boolean isUpdated = false;

		while (cachedPolicyItr.hasNext()) {
			DataFormat cachedProtectionPolicyData = (DataFormat) cachedPolicyItr.next();
			try {
				cachedProtectionPolicy = com.zoho.waf.agent.protection.policy.WAFProtectionPolicy.getInstance(cachedProtectionPolicyData);
				if(cachedProtectionPolicy.getPolicyAutoId() == updatedProtectionPolicy.getPolicyAutoId()) {
					// Every cached entry with the matching ID is swapped for the same updated
					// object.
					protectonPolicyStore.add(updatedProtectionPolicy);
					isUpdated = true;
				} else {
					protectonPolicyStore.add(cachedProtectionPolicy);
				}
			} catch (RuleException ex) {
				LOGGER.log(Level.SEVERE,
						"Protection Policy {0} with id {1} initialization failed while loading from cache, due to exception : {2}, logging the exception and ignoring the policy",
						new Object[] { cachedProtectionPolicyData.getString("NAME"), String.valueOf(cachedProtectionPolicyData.get("POLICY_AUTO_ID")), ex.getMessage() });
			}
		}

		if(!isUpdated) {
			protectonPolicyStore.add(updatedProtectionPolicy);
			if(POLICY_TYPE.PORTAL != policyType) {
				WAFProtectionPolicyStore portalPolicyStore = removeProtectionPolicy(configStore.getPortalProtectionPolicy(), updatedProtectionPolicy.getPolicyAutoId());
				portal.setPortalProtectionPolicy(portalPolicyStore);
				configStore.storePortalProtectionPolicy(portalPolicyStore.getData(FormatFactory.JSON));
			}
			if(POLICY_TYPE.APP != policyType) {
				WAFProtectionPolicyStore appPolicyStore = removeProtectionPolicy(configStore.getAppProtectionPolicy(), updatedProtectionPolicy.getPolicyAutoId());
				app.setAppProtectionPolicy(appPolicyStore);
				configStore.storeAppProtectionPolicy(appPolicyStore.getData(FormatFactory.JSON));
			}
			if (POLICY_TYPE.API != policyType) {
				WAFProtectionPolicyStore apiPolicyStore = removeProtectionPolicy(configStore.getAPIProtectionPolicy(), updatedProtectionPolicy.getPolicyAutoId());
				app.setAPIProtectionPolicy(apiPolicyStore);
				configStore.storeAPIProtectionPolicy(apiPolicyStore.getData(FormatFactory.JSON));
			}
		}
		return protectonPolicyStore;
	}

	/**
	 * Rebuilds one type's policy store without the given auto ID. An ID that is not present raises
	 * no error; the result holds every cached policy that parses, and entries that fail to parse
	 * are logged and dropped.
	 */
	private WAFProtectionPolicyStore removeProtectionPolicy(DataFormatIterator cachedPolicyItr, long removePolicyID) throws WAFAgentException {
		WAFProtectionPolicyStore protectonPolicyStore = new WAFProtectionPolicyStore();
		com.zoho.waf.agent.protection.policy.WAFProtectionPolicy cachedProtectionPolicy = null;
		while (cachedPolicyItr.hasNext()) {
			DataFormat cachedProtectionPolicyData = (DataFormat) cachedPolicyItr.next();
			try {
				cachedProtectionPolicy = com.zoho.waf.agent.protection.policy.WAFProtectionPolicy.getInstance(cachedProtectionPolicyData);
				if(cachedProtectionPolicy.getPolicyAutoId() != removePolicyID) {
					protectonPolicyStore.add(cachedProtectionPolicy);
				}
			} catch (RuleException ex) {
				LOGGER.log(Level.SEVERE,
						"Protection Policy {0} with id {1} initialization failed while loading from cache, due to exception : {2}, logging the exception and ignoring the policy",
						new Object[] { cachedProtectionPolicyData.getString("NAME"), String.valueOf(cachedProtectionPolicyData.get("POLICY_AUTO_ID")), ex.getMessage() });
			}
		}
		return protectonPolicyStore;
	}

	/**
	 * Only the list for the given TYPE is searched; the ID to drop comes from POLICY_AUTO_ID.
	 */
	@Override
	public void removeProtectionPolicy(DataFormat policyData) throws WAFAgentException {
		String type = policyData.getString("TYPE");
		WAFPolicy.POLICY_TYPE policyType = WAFPolicy.POLICY_TYPE.valueOf(type);
		long removePolicyID = WAFCommonUtil.toLong(policyData.get("POLICY_AUTO_ID"));
		switch (policyType) {
		case PORTAL:
			WAFProtectionPolicyStore protectonPolicyStore = removeProtectionPolicy(configStore.getPortalProtectionPolicy(), removePolicyID);
			portal.setPortalProtectionPolicy(protectonPolicyStore);
			configStore.storePortalProtectionPolicy(protectonPolicyStore.getData(FormatFactory.JSON));
			break;

		case APP:
			protectonPolicyStore = removeProtectionPolicy(configStore.getAppProtectionPolicy(), removePolicyID);
			app.setAppProtectionPolicy(protectonPolicyStore);
			configStore.storeAppProtectionPolicy(protectonPolicyStore.getData(FormatFactory.JSON));
			break;

		case API:
			protectonPolicyStore = removeProtectionPolicy(configStore.getAPIProtectionPolicy(), removePolicyID);
			app.setAPIProtectionPolicy(protectonPolicyStore);
			configStore.storeAPIProtectionPolicy(protectonPolicyStore.getData(FormatFactory.JSON));
			break;
		}
	}
	
	/**
	 * Appends the rule data to the matching policy's RULE children, starting a new list when there
	 * are none.
	 */
	@Override
	public void addProtectionPolicyRule(DataFormat ruleData) throws WAFAgentException {
		protectionPolicyRuleListReplace(WAFAgentErrorCode.PROTECTION_POLICY_RULE_ADD_FAILED, ruleData, (rules, rule) -> {
			if (rules == null) {
				rules = new ArrayList<>();
			}
			rules.add(rule);
			return rules;
		});
	}

	/**
	 * Replaces the rule with the same RULE_AUTO_ID in place; a rule that is not found is appended.
	 */
	@Override
	public void updateProtectionPolicyRule(DataFormat ruleData) throws WAFAgentException {
		protecetionPolicyRuleListEdit(WAFAgentErrorCode.PROTECTION_POLICY_RULE_UPDATE_FAILED, ruleData, (rules, rule) -> {
			rules.add(rule);
			return rules;
		});
	}

	/**
	 * Drops the rule with the same RULE_AUTO_ID; a rule that is not found leaves the list
	 * unchanged apart from a warning.
	 */
	@Override
	public void removeProtectionPolicyRule(DataFormat ruleData) throws WAFAgentException {
		protecetionPolicyRuleListEdit(WAFAgentErrorCode.PROTECTION_POLICY_RULE_REMOVE_FAILED, ruleData, (rules, rule) -> {
			return rules;
		});
	}
	
	/**
	 * Raw-data counterpart of policyRuleListEdit, matching rules by RULE_AUTO_ID. Rules before the
	 * match are copied, ruleEditor adds the replacement if any, then the remaining rules follow,
	 * and the editor's return value is ignored. Here rule and editRuleData are the same object,
	 * because protectionPolicyRuleListReplace passes ruleData to the replacer.
	 */
	private void protecetionPolicyRuleListEdit(
			WAFAgentErrorCode agentErrorCode,
			DataFormat editRuleData,
			CheckedBiFunction<Collection<DataFormat>, DataFormat, Collection<DataFormat>> ruleEditor) throws WAFAgentException {		
		protectionPolicyRuleListReplace(agentErrorCode, editRuleData, (cachedRules, rule) -> {
			List<DataFormat> updatedRules = new ArrayList<>();
			long cachedRuleID, policyID = WAFCommonUtil.toLong(rule.get("POLICY_AUTO_ID"));
			long editRuleID = WAFCommonUtil.toLong(rule.get("RULE_AUTO_ID"));
			// When isValid rejects the cached rules the editor runs on an empty list, so update
			// yields a one-rule list and remove an empty one.
			if (WAFCommonUtil.isValid(cachedRules)) {
				cachedRuleID = -1;
				Iterator<DataFormat> iterator = cachedRules.iterator();
				while (iterator.hasNext()) {
					DataFormat cachedRuleData = iterator.next();
					cachedRuleID =  WAFCommonUtil.toLong(cachedRuleData.get("RULE_AUTO_ID"));
					if (cachedRuleID == editRuleID) {
						ruleEditor.apply(updatedRules, rule);
						iterator.forEachRemaining(updatedRules::add);
						return updatedRules;
					}
					updatedRules.add(cachedRuleData);
				}
				LOGGER.log(Level.WARNING, "Rule not found in Policy. RuleId : {0} Data: {1}, Policy Id: {2}", new Object[] { editRuleID, editRuleData.getOriginal(), policyID });
				ruleEditor.apply(updatedRules, editRuleData);
			} else {
				LOGGER.log(Level.WARNING, "No Rules available for the Policy. RuleId : {0} Data: {1}, Policy Id: {2}", new Object[] { editRuleID, editRuleData.getOriginal(), policyID });
				ruleEditor.apply(updatedRules, rule);
			}
			return updatedRules;
		});
	}
	
	/**
	 * Rule data carries no policy type, so the same edit is offered to the portal, app and API
	 * lists in turn. Each list is rebuilt, set on the live portal or app and persisted even when
	 * it does not hold the policy; such a list is rewritten unchanged.
	 */
	private void protectionPolicyRuleListReplace(WAFAgentErrorCode agentErrorCode, DataFormat ruleData, CheckedBiFunction<Collection<DataFormat>, DataFormat, Collection<DataFormat>> ruleListReplacer) throws WAFAgentException {
			Collection<DataFormat> portalProtectionPolicies = protectionPolicyRuleListUpdate(agentErrorCode, configStore.getPortalProtectionPolicy(), ruleData, ruleListReplacer);
			portal.setPortalProtectionPolicy(getProtectionPolicy(portalProtectionPolicies));
			configStore.storePortalProtectionPolicy(portalProtectionPolicies);
			Collection<DataFormat> appProtectionPolicies = protectionPolicyRuleListUpdate(agentErrorCode, configStore.getAppProtectionPolicy(), ruleData, ruleListReplacer);
			app.setAppProtectionPolicy(getProtectionPolicy(appProtectionPolicies));
			configStore.storeAppProtectionPolicy(appProtectionPolicies);
			Collection<DataFormat> apiProtectionPolicies = protectionPolicyRuleListUpdate(agentErrorCode, configStore.getAPIProtectionPolicy(), ruleData, ruleListReplacer);
			app.setAPIProtectionPolicy(getProtectionPolicy(apiProtectionPolicies));
			configStore.storeAPIProtectionPolicy(apiProtectionPolicies);
	}

	/**
	 * Copies the policy data of one type and applies ruleListReplacer to the RULE children of the
	 * first policy whose POLICY_AUTO_ID matches, writing the result back into that entry in place.
	 * A policy that is not found raises no error; the copied list comes back unchanged, and a null
	 * iterator gives an empty list. Any exception, including one from the replacer, becomes
	 * RULE_NOTIFICATION_FAILED.
	 */
	private Collection<DataFormat> protectionPolicyRuleListUpdate(WAFAgentErrorCode agentErrorCode, DataFormatIterator cachedPoliciesIterator, DataFormat ruleData, CheckedBiFunction<Collection<DataFormat>, DataFormat, Collection<DataFormat>> ruleListReplacer) throws WAFAgentException {
		try {
			Collection<DataFormat> updatedPolicies = new ArrayList<>();
			long policyId = WAFCommonUtil.toLong(ruleData.get("POLICY_AUTO_ID"));
			if (cachedPoliciesIterator != null) {
				while (cachedPoliciesIterator.hasNext()) {
					DataFormat cachedPolicyData = (DataFormat) cachedPoliciesIterator.next();
					if (WAFCommonUtil.toLong(cachedPolicyData.get("POLICY_AUTO_ID")) == policyId) {
						Collection<DataFormat> cachedRules = cachedPolicyData.getAllChildAsFormat("RULE");
						Collection<DataFormat> rules = ruleListReplacer.apply(cachedRules, ruleData);
						cachedPolicyData.putChildViaFormat("RULE", rules);
						updatedPolicies.add(cachedPolicyData);
						cachedPoliciesIterator.forEachRemaining(updatedPolicies::add);
						return updatedPolicies;
					}
					updatedPolicies.add(cachedPolicyData);
				}
			}
			return updatedPolicies;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Polic Rule Notification failed. Data: {0}, Exception: {1}", new Object[] { ruleData.getOriginal(), e.getMessage() });
			throw new WAFAgentException(WAFAgentErrorCode.RULE_NOTIFICATION_FAILED, e);
		}
	}

	/**
	 * Builds a fresh policy store from raw policy data; used alike for the portal, app and API
	 * lists.
	 */
	private WAFProtectionPolicyStore getProtectionPolicy(Collection<DataFormat> protectionPolcyDataCollection) throws WAFAgentException {
		WAFProtectionPolicyStore portalProtectionPolicyStore = new WAFProtectionPolicyStore();
		portalProtectionPolicyStore.add(protectionPolcyDataCollection);
		return portalProtectionPolicyStore;
	}

	/**
	 * Reuses the existing app threat actor map, or starts a new one, and persists the whole map;
	 * how a repeated actor is handled is left to WAFUserThreatActorMap.add.
	 */
	@Override
	public void addAppUserThreatActor(DataFormat userThreatActorData) throws WAFAgentException {
		WAFUserThreatActor userThreatActor = new WAFUserThreatActor(userThreatActorData);
		WAFUserThreatActorMap userThreatActorMap = getAppUserThreatActor();
		if (userThreatActorMap == null) {
			userThreatActorMap = new WAFUserThreatActorMap();
		}
		userThreatActorMap.add(userThreatActor);
		putAppUserThreatActor(userThreatActorMap);
	}

	/**
	 * A loaded map is required; finding the actor to change is left to
	 * WAFUserThreatActorMap.update.
	 */
	@Override
	public void updateAppUserThreatActor(DataFormat userThreatActorData) throws WAFAgentException {
		WAFUserThreatActor userThreatActor = new WAFUserThreatActor(userThreatActorData);
		WAFUserThreatActorMap userThreatActorMap = getAppUserThreatActor();
		if (userThreatActorMap == null) {
			LOGGER.log(Level.SEVERE, "User threat actor is null so cannot update");
			throw new WAFAgentException(WAFAgentErrorCode.USER_THREAT_ACTOR_MODIFY_FAILED);
		}
		userThreatActorMap.update(userThreatActor);
		putAppUserThreatActor(userThreatActorMap);

	}

	/**
	 * A loaded map is required; finding the actor to drop is left to WAFUserThreatActorMap.remove.
	 */
	@Override
	public void removeAppUserThreatActor(DataFormat userThreatActorData) throws WAFAgentException {
		WAFUserThreatActor userThreatActor = new WAFUserThreatActor(userThreatActorData);
		WAFUserThreatActorMap userThreatActorMap = getAppUserThreatActor();
		if (userThreatActorMap == null) {
			LOGGER.log(Level.SEVERE, "user threat actor is null so cannot delete");
			throw new WAFAgentException(WAFAgentErrorCode.USER_THREAT_ACTOR_DELETE_FAILED);
		}
		userThreatActorMap.remove(userThreatActor);
		putAppUserThreatActor(userThreatActorMap);
	}
	
	/**
	 * Pushes the map to the live app when one is loaded. A null inner map becomes an empty one, so
	 * the store is overwritten with an empty collection rather than left holding old entries.
	 */
	private void putAppUserThreatActor(WAFUserThreatActorMap userThreatActorMap) throws WAFAgentException {
		if (app != null) {
			app.setAppUserThreatActorMap(userThreatActorMap);
		}
		Map<Long, WAFUserThreatActor> map = userThreatActorMap.getUserThreatActorMap();
		if (map == null) {
			map = new HashMap<>();
		}
		configStore.storeAppUserThreatActor(DataFormatUtil.toDataCollection(map, configStore.getFormatter()));
	}

	/**
	 * IP groups are keyed by group ID; an ID already present is rejected, and the first group
	 * starts a new map.
	 */
	@Override
	public void addPortalIPGroup(DataFormat data) throws WAFAgentException {
		WAFIPGroup ipGroup = new WAFIPGroup(data);
		Map<Long, WAFIPGroup> ipGroupMap = getPortalIPGroup();
		if (ipGroupMap == null) {
			ipGroupMap = new HashMap<>();
		} else if (ipGroupMap.containsKey(ipGroup.getIPGroupID())) {
			LOGGER.log(Level.SEVERE, "Cannot add; portal ip group already exist. Configuration Name: {0}", ipGroup.getName());
			throw new WAFAgentException(WAFAgentErrorCode.PORTAL_IP_GROUP_ADD_FAILED);
		}
		ipGroupMap.put(ipGroup.getIPGroupID(), ipGroup);
		putPortalIPGroup(ipGroupMap);
	}

	/**
	 * The group is looked up by IP_GROUP_ID; NAME is read only for the log messages.
	 */
	@Override
	public void removePortalIPGroup(DataFormat data) throws WAFAgentException {
		String ipGroupName = data.getString("NAME");
		long ipGroupId = WAFCommonUtil.toLong(data.get("IP_GROUP_ID"));
		Map<Long, WAFIPGroup> ipGroupMap = getPortalIPGroup();
		if (ipGroupMap == null) {
			LOGGER.log(Level.SEVERE, "Cannot delete portal ip group as portal ip-group is not available. Configuration Name: {0}", ipGroupName);
			throw new WAFAgentException(WAFAgentErrorCode.PORTAL_IP_GROUP_DELETE_FAILED);
		}
		WAFIPGroup storedIPGroup = ipGroupMap.get(ipGroupId);
		if (storedIPGroup == null) {
			LOGGER.log(Level.SEVERE, "Cannot delete portal ip-group, as could not find portal ip-group to be deleted. Configuration Name: {0}", ipGroupName);
			throw new WAFAgentException(WAFAgentErrorCode.PORTAL_IP_GROUP_DELETE_FAILED);
		}
		ipGroupMap.remove(ipGroupId);
		putPortalIPGroup(ipGroupMap);	
	}

	/**
	 * The stored group object is updated in place from the data, then the whole map is persisted.
	 */
	@Override
	public void updatePortalIPGroup(DataFormat data) throws WAFAgentException {
		String ipGroupName = data.getString("NAME");
		long ipGroupId = WAFCommonUtil.toLong(data.get("IP_GROUP_ID"));
		Map<Long, WAFIPGroup> ipGroupMap = getPortalIPGroup();
		if (ipGroupMap == null) {
			LOGGER.log(Level.SEVERE, "Cannot update portal ip group as portal ip-group is not available. Configuration Name: {0}", ipGroupName);
			throw new WAFAgentException(WAFAgentErrorCode.PORTAL_IP_GROUP_UPDATE_FAILED);
		}
		WAFIPGroup storedIPGroup = ipGroupMap.get(ipGroupId);
		if (storedIPGroup == null) {
			LOGGER.log(Level.SEVERE, "Cannot update portal ip-group, as could not find portal ip-group to be update. Configuration Name: {0}", ipGroupName);
			throw new WAFAgentException(WAFAgentErrorCode.PORTAL_IP_GROUP_UPDATE_FAILED);
		}
		storedIPGroup.update(data);
		putPortalIPGroup(ipGroupMap);		
	}

	/**
	 * The IP config is attached to the group named by its own group ID, which must already exist.
	 */
	@Override
	public void addPortalIPConfig(DataFormat ipConfigData) throws WAFAgentException {
		WAFIP ip = new WAFIP(ipConfigData);
		long ipGroupId = ip.getGroupID();
		Map<Long, WAFIPGroup> ipGroupMap = getPortalIPGroup();
		if (ipGroupMap == null) {
			LOGGER.log(Level.SEVERE, "Cannot find the portal ip group {0}", ipGroupId);
			throw new WAFAgentException(WAFAgentErrorCode.PORTAL_IP_CONFIG_ADD_FAILED);
		}
		WAFIPGroup storedIPGroup = ipGroupMap.get(ipGroupId);
		if (storedIPGroup == null) {
			LOGGER.log(Level.SEVERE, "Cannot find the portal ip group {0}", ipGroupId);
			throw new WAFAgentException(WAFAgentErrorCode.PORTAL_IP_CONFIG_ADD_FAILED);
		}
		storedIPGroup.add(ip);
		putPortalIPGroup(ipGroupMap);		
	}

	/**
	 * Removes the IP config from the group named by its group ID; the group itself must exist.
	 */
	@Override
	public void removePortalIPConfig(DataFormat ipConfigData) throws WAFAgentException {
		WAFIP ip = new WAFIP(ipConfigData);
		long ipGroupId = ip.getGroupID();
		Map<Long, WAFIPGroup> ipGroupMap = getPortalIPGroup();
		if (ipGroupMap == null) {
			LOGGER.log(Level.SEVERE, "Cannot find the portal ip group {0}", ipGroupId);
			throw new WAFAgentException(WAFAgentErrorCode.PORTAL_IP_CONFIG_ADD_FAILED);
		}
		WAFIPGroup storedIPGroup = ipGroupMap.get(ipGroupId);
		if (storedIPGroup == null) {
			LOGGER.log(Level.SEVERE, "Cannot find the portal ip group {0}", ipGroupId);
			throw new WAFAgentException(WAFAgentErrorCode.PORTAL_IP_CONFIG_ADD_FAILED);
		}
		storedIPGroup.remove(ip);
		putPortalIPGroup(ipGroupMap);		
	}

	/**
	 * Pushes the map to the live portal when loaded, then persists every group with its IP
	 * configs.
	 */
	private void putPortalIPGroup(Map<Long, WAFIPGroup> ipGroupMap) throws WAFAgentException {
		if (portal != null) {
			portal.setPortalIPGroupMap(ipGroupMap);
		}
		configStore.storePortalIPGroup(DataFormatUtil.toDataCollection(ipGroupMap, configStore.getFormatter()));
	}

	/**
	 * TYPE is used as an ordinal: value n selects the n-th LOCATION_TYPE constant in declaration
	 * order, counting from 0, and an out-of-range value throws ArrayIndexOutOfBoundsException. The
	 * data is built as the matching location class, and a name already in the map is rejected.
	 */
	@Override
	public void addPortalLocation(DataFormat portalLocationData) throws WAFAgentException {
		Map<String, WAFLocation> portalLocationMap = getPortalLocation();
		if (portalLocationMap == null) {
			portalLocationMap = new HashMap<>();
		} 
		int type = WAFCommonUtil.toInt(portalLocationData.get("TYPE"));
		WAFLocation location = null;
		LOCATION_TYPE locationType = LOCATION_TYPE.values()[type];
		switch(locationType) {
		case LOCATION : 
			location = new WAFLocation(portalLocationData);
			break;
		case COUNTRY_LOCATION : 
			location = new WAFCountryLocation(portalLocationData);
			break;
		case WORK_LOCATION : 
			location = new WAFWorkLocation(portalLocationData);
			break;
		}
		if (portalLocationMap.containsKey(location.getName())) {
			LOGGER.log(Level.SEVERE, "Cannot add; portal location already exist. Portal Location Name: {0}", location.getName());
			throw new WAFAgentException(WAFAgentErrorCode.PORTAL_LOCATION_ADD_FAILED);
		}
		portalLocationMap.put(location.getName(), location);
		putPortalLocation(portalLocationMap);
	}

	/**
	 * Rebuilds the location from the data and replaces the stored one with the same name. The name
	 * is taken from the rebuilt object, not the NAME key, and must already exist.
	 */
	@Override
	public void updatePortalLocation(DataFormat portalLocationData) throws WAFAgentException {
		Map<String, WAFLocation> portalLocationMap = getPortalLocation();
		if (portalLocationMap == null) {
			LOGGER.log(Level.SEVERE, "Cannot update portal location as portal location is not available. Portal Location Name: {0}", portalLocationData.get("NAME"));
			throw new WAFAgentException(WAFAgentErrorCode.PORTAL_LOCATION_UPDATE_FAILED);
		} 
		int type = WAFCommonUtil.toInt(portalLocationData.get("TYPE"));
		WAFLocation location = null;
		LOCATION_TYPE locationType = LOCATION_TYPE.values()[type];
		switch(locationType) {
		case LOCATION : 
			location = new WAFLocation(portalLocationData);
			break;
		case COUNTRY_LOCATION : 
			location = new WAFCountryLocation(portalLocationData);
			break;
		case WORK_LOCATION : 
			location = new WAFWorkLocation(portalLocationData);
			break;
		}
		if (!portalLocationMap.containsKey(location.getName())) {	
			LOGGER.log(Level.SEVERE, "Cannot Update; portal location is not exist. Portal Location Name: {0}", location.getName());
			throw new WAFAgentException(WAFAgentErrorCode.PORTAL_LOCATION_UPDATE_FAILED);
		} 
		portalLocationMap.put(location.getName(), location);
		putPortalLocation(portalLocationMap);
	}

	/**
	 * Removal is keyed by the NAME string alone, without building a location object.
	 */
	@Override
	public void removePortalLocation(DataFormat portalLocationData) throws WAFAgentException {
		String name = portalLocationData.getString("NAME");
		Map<String, WAFLocation> portalLocationMap = getPortalLocation();
		if (portalLocationMap == null) {
			LOGGER.log(Level.SEVERE, "Cannot Delete portal location as portal location is not available. Portal Location Name: {0}", portalLocationData.get("NAME"));
			throw new WAFAgentException(WAFAgentErrorCode.PORTAL_LOCATION_DELETE_FAILED);
		} 
		if (!portalLocationMap.containsKey(name)) {	
			LOGGER.log(Level.SEVERE, "Cannot Delete portal location is not exist. Portal Location Name: {0}", name);
			throw new WAFAgentException(WAFAgentErrorCode.PORTAL_LOCATION_UPDATE_FAILED);
		} 
		portalLocationMap.remove(name);
		putPortalLocation(portalLocationMap);
	}

	/**
	 * Pushes the locations to the live portal when loaded, then persists the full map.
	 */
	private void putPortalLocation(Map<String, WAFLocation> location) throws WAFAgentException {
		if (portal != null) {
			portal.setPortalLocation(location);
		}
		configStore.storePortalLocation(DataFormatUtil.toDataCollection(location, configStore.getFormatter()));
	}

	
	/**
	 * Portal counterpart of addAppUserThreatActor, with the same reuse-or-create handling of the
	 * map.
	 */
	@Override
	public void addPortalUserThreatActor(DataFormat userThreatActorData) throws WAFAgentException {
		WAFUserThreatActor userThreatActor = new WAFUserThreatActor(userThreatActorData);
		WAFUserThreatActorMap userThreatActorMap = getPortalUserThreatActor();
		if (userThreatActorMap == null) {
			userThreatActorMap = new WAFUserThreatActorMap();
		}
		userThreatActorMap.add(userThreatActor);
		putPortalUserThreatActor(userThreatActorMap);		
	}

	/**
	 * Portal counterpart of updateAppUserThreatActor; a missing map fails with
	 * USER_THREAT_ACTOR_MODIFY_FAILED.
	 */
	@Override
	public void updatePortalUserThreatActor(DataFormat userThreatActorData) throws WAFAgentException {
		WAFUserThreatActor userThreatActor = new WAFUserThreatActor(userThreatActorData);
		WAFUserThreatActorMap userThreatActorMap = getPortalUserThreatActor();
		if (userThreatActorMap == null) {
			LOGGER.log(Level.SEVERE, "Portal User threat actor is null so cannot update");
			throw new WAFAgentException(WAFAgentErrorCode.USER_THREAT_ACTOR_MODIFY_FAILED);
		}
		userThreatActorMap.update(userThreatActor);
		putPortalUserThreatActor(userThreatActorMap);		
	}

	/**
	 * Portal counterpart of removeAppUserThreatActor; a missing map fails with
	 * USER_THREAT_ACTOR_DELETE_FAILED.
	 */
	@Override
	public void removePortalUserThreatActor(DataFormat userThreatActorData) throws WAFAgentException {
		WAFUserThreatActor userThreatActor = new WAFUserThreatActor(userThreatActorData);
		WAFUserThreatActorMap userThreatActorMap = getPortalUserThreatActor();
		if (userThreatActorMap == null) {
			LOGGER.log(Level.SEVERE, "Portal user threat actor is null so cannot delete");
			throw new WAFAgentException(WAFAgentErrorCode.USER_THREAT_ACTOR_DELETE_FAILED);
		}
		userThreatActorMap.remove(userThreatActor);
		putPortalUserThreatActor(userThreatActorMap);		
		
	}

	/**
	 * Same as putAppUserThreatActor but for the portal: a null inner map is stored as an empty
	 * collection.
	 */
	private void putPortalUserThreatActor(WAFUserThreatActorMap userThreatActorMap) throws WAFAgentException {
		if (portal != null) {
			portal.setPortalUserThreatActorMap(userThreatActorMap);
		}
		Map<Long, WAFUserThreatActor> map = userThreatActorMap.getUserThreatActorMap();
		if (map == null) {
			map = new HashMap<>();
		}
		configStore.storePortalUserThreatActor(DataFormatUtil.toDataCollection(map, configStore.getFormatter()));
	}
	
	/**
	 * Reference check, true while configStore is the disk cache itself, that is when no fetch
	 * replaced it or after postInitialize has switched it back.
	 */
	private boolean isLocalCache () {
		if(configStore == localCacheStore) {
			return true;
		}
		return false;

	}
}
