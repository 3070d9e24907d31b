package com.zoho.waf.agent;

import com.zoho.waf.agent.attack.LiveAttackQueue;
import com.zoho.waf.agent.attack_indicators.AttackIndicatorList;
import com.zoho.waf.agent.call.WAFAgentServerGetCall;
import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.http.api.record.APIAccessRecord;
import com.zoho.waf.agent.http.api.record.APIAccessRecordNotifier;
import com.zoho.waf.agent.listener.ConfigType;
import com.zoho.waf.agent.listener.ConfigurationListenerManager;
import com.zoho.waf.agent.stats.WAFAgentStats;
import com.zoho.waf.agent.store.WAFLocalCacheStore;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.http.WAFAppHttpAPICookie;
import com.zoho.waf.api.http.WAFAppHttpAPIParam;
import com.zoho.waf.api.http.WAFAppHttpAPIRequestHeader;
import com.zoho.waf.core.attack.taint.AttackTaintTracker;
import com.zoho.waf.core.event.WAFEventQueue;
import com.zoho.waf.core.event.transfer.WAFOrgEventTransferAPI;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.WAFProtectionPolicy;
import com.zoho.waf.pii.PIIDetector;
import com.zoho.waf.pii.PIIException;
import com.zoho.waf.plugin.servlet.WAFRequestWrapper;
import com.zoho.waf.util.ConfigLocationUtil;
import com.zoho.waf.util.IPUtil;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.constant.AgentConfigurationConstant;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.JSONDataFormat;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The agent of one app: holds the portal, app and agent models, the configuration managers that load them (local
 * configuration, and with waf.config.source=REMOTE the WAF server through the local cache), the heart beat and the
 * other scheduled jobs, the queues of events and live attacks, and the stats. The app configuration (CONFIGURATION
 * records, NAME/VALUE) switches its features.
 * Hosts extend it to give their own milestone and configuration managers.
 */
public class WAFAgentProxy {

	private static final Logger LOGGER = Logger.getLogger(WAFAgentProxy.class.getName());

	private static final String HEART_BEAT_TASK = "waf_agent_heart_beat"; //No I18N
	private static final long HEART_BEAT_INTERVAL = TimeUnit.MINUTES.toMillis(5);
	private static final long STATS_PUBLISH_INTERVAL = TimeUnit.MINUTES.toMillis(1);
	private static final long DEPENDENCY_EVIDENCE_DELAY = TimeUnit.MINUTES.toMillis(1);
	private static final int QUEUE_SIZE = 1000;

	// App configuration names (CONFIGURATION records)
	static final String HEADER_VALIDATION = "header.validation.enabled"; //No I18N
	static final String COOKIE_VALIDATION = "cookie.validation.enabled"; //No I18N
	static final String BODY_VALIDATION = "body.validation.enabled"; //No I18N
	static final String API_SECURITY = "api.security.enabled"; //No I18N
	static final String API_DISCOVERY = "api.discovery.enabled"; //No I18N
	static final String API_ACCESS_RECORD = "api.access.record.enabled"; //No I18N
	static final String API_ACCESS_STATS = "api.access.stats.enabled"; //No I18N
	static final String CLIENT_ID_NAME = "client.id.name"; //No I18N
	static final String MONITOR_MALICIOUS_REMOTE_IP = "monitor.malicious.remote.ip.enabled"; //No I18N
	static final String ATTACK_INDICATOR_LISTS = "attack.indicator.lists.enabled"; //No I18N
	static final String DEFAULT_PROTECTION_POLICY = "default.protection.policy.enabled"; //No I18N
	static final String ATTACK_TAINT = "attack.taint.enabled"; //No I18N
	static final String PII_DETECTION = "pii.detection.enabled"; //No I18N
	static final String PROXY_IPS = "proxy.ips"; //No I18N
	static final String DEPENDENCY_EVIDENCE = "dependency.evidence.enabled"; //No I18N

	private static volatile WAFAgentProxy instance;
	private static volatile boolean instanceInitialised;
	private static boolean notificationListenersAdded;

	private final WAFAgentConfiguration agentConfiguration;
	private final WAFAgentMilestone agentMilestone;
	private final Object heartBeatLockObj = new Object();
	private final WAFAgentScheduler scheduler = new WAFAgentScheduler();
	private final TraceIdGenerator traceIdGenerator = new TraceIdGenerator();
	private final ConcurrentMap<Long, Long> notifiedAttacks = new ConcurrentHashMap<>();

	private volatile WAFPortal portal;
	private volatile WAFApp app;
	private volatile WAFAgent agent;
	private volatile WAFAgentHeartBeat heartBeat = new WAFAgentHeartBeat(null);
	private volatile boolean isPushActive;

	private WAFConfigurationManager configurationManager;
	private WAFLocalCacheStore localCacheStore;
	private WAFAgentStats agentStats;
	private WAFEventQueue eventQueue;
	private LiveAttackQueue liveAttackQueue;
	private APIAccessRecord apiRecord;
	private AttackTaintTracker attackTaintTracker;
	private PIIDetector piiDetector;
	private Map<String, AttackIndicatorList> attackIndicatorLists = Collections.emptyMap();
	private volatile Map<String, String> configurationContext = Collections.emptyMap();

	public WAFAgentProxy(WAFAgentConfiguration agentConfiguration) throws WAFAgentException {
		this.agentConfiguration = agentConfiguration;
		instance = this;
		WAFSystemAuthUtil.loadConfiguration(getWAFProperties());
		this.agentMilestone = initWAFAgentMilestone();
		this.portal = new WAFPortal(agentConfiguration.getPortalID());
		this.app = new WAFApp(agentConfiguration.getAppName());
		this.agent = newAgent(agentConfiguration.getAgentPort());
		try {
			WAFAgentRuleEngineManager.init(this);
		} catch (RuleException e) {
			LOGGER.log(Level.WARNING, "Agent rule engine manager already initialized: {0}", e.getMessage());
		}
		initConfigurationManager();
		initServices();
		instanceInitialised = true;
		LOGGER.log(Level.INFO, "WAF agent initialized. Portal: {0}, App: {1}, Version: {2}",
				new Object[] { portal.getPortalID(), app.getName(), agentMilestone.getVersion() });
	}

	public static WAFAgentProxy getInstance() throws WAFAgentException {
		WAFAgentProxy agentProxy = instance;
		if (agentProxy == null) {
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_NOT_INITIALISED);
		}
		return agentProxy;
	}

	public static boolean isInstanceInitialised() {
		return instanceInitialised && instance != null;
	}

	/*********************************************
	 * Hooks of the hosts
	 *********************************************/

	public WAFAgentMilestone initWAFAgentMilestone() {
		return new WAFAgentMilestone();
	}

	protected WAFLocalConfigurationManager newLocalConfigurationManager() throws WAFAgentException {
		return new WAFLocalConfigurationManager(this);
	}

	protected WAFRemoteConfigurationManager newRemoteConfigurationManager(WAFLocalCacheStore localCacheStore) throws WAFAgentException {
		return new WAFRemoteConfigurationManager(this, localCacheStore);
	}

	/**
	 * @return the transfer APIs the events of the agent are pushed to; none by default
	 */
	protected List<WAFOrgEventTransferAPI> getDefaultEventQueueTransferAPIs() throws WAFAgentException {
		return null;
	}

	/*********************************************
	 * Initialization
	 *********************************************/

	private void initConfigurationManager() throws WAFAgentException {
		WAFLocalConfigurationManager localConfigurationManager = newLocalConfigurationManager();
		if (agentConfiguration.getWAFConfigSource() == AgentConfigurationConstant.WAF_CONFIG_SOURCE_VALUE.REMOTE) {
			localCacheStore = new WAFLocalCacheStore(this);
			WAFRemoteConfigurationManager remoteConfigurationManager = newRemoteConfigurationManager(localCacheStore);
			configurationManager = new WAFLocalRemoteConfigurationManager(this, localConfigurationManager, remoteConfigurationManager);
		} else {
			configurationManager = localConfigurationManager;
		}
		configurationManager.initialize();
		// the agent as the configuration knows it (the WAF server's record of this agent)
		WAFAgent configuredAgent = configurationManager.getWAFAgent();
		if (configuredAgent != null) {
			this.agent = configuredAgent;
		}
	}

	private void initServices() throws WAFAgentException {
		List<WAFOrgEventTransferAPI> transferAPIs = getDefaultEventQueueTransferAPIs();
		if (transferAPIs != null && !transferAPIs.isEmpty()) {
			eventQueue = WAFEventQueue.getInstance(QUEUE_SIZE, transferAPIs);
		}
		if (isPIIDetectionEnabled()) {
			try {
				piiDetector = new PIIDetector(portal);
			} catch (PIIException e) {
				throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.PII_TYPES_INITIALIZATION_FAILED, e);
			}
		}
		if (localCacheStore == null) {
			return;
		}
		// The services below report to the WAF server
		agentStats = new WAFAgentStats(this);
		liveAttackQueue = new LiveAttackQueue(this, QUEUE_SIZE);
		scheduler.scheduleTask(new HeartBeatScheduler(this, localCacheStore, HEART_BEAT_INTERVAL, false));
		scheduler.scheduleTask(new WAFAgentPeriodicScheduleTask("waf_agent_stats_publish", STATS_PUBLISH_INTERVAL) { //No I18N
			@Override
			protected void process() {
				publishStats();
			}
		});
		if (isEnabled(API_ACCESS_RECORD, false)) {
			apiRecord = new APIAccessRecord(localCacheStore);
			scheduler.scheduleTask(new APIAccessRecordNotifier(this, localCacheStore, app));
		}
		if (isEnabled(DEPENDENCY_EVIDENCE, false)) {
			// once, a while after the start: the evidence of the jars of the app for the WAF server's dependency check
			scheduler.scheduleTask(new WAFAgentScheduleTask("waf_agent_dependency_evidence", -1, DEPENDENCY_EVIDENCE_DELAY) { //No I18N
				@Override
				protected void process() {
					WAFAgentDependencyEvidenceNotifier.getPackageListfromLocalCacheStore(localCacheStore);
					new WAFAgentDependencyEvidenceNotifier(WAFAgentProxy.this).sendEvidence();
				}
			});
		}
	}

	private void publishStats() {
		if (agentStats.hasStats()) {
			try {
				new WAFServerAgentStatsPulisher(this, agentStats).send();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Agent stats publish failed. Exception: {0}", e.getMessage());
			}
		}
	}

	private WAFAgent newAgent(int port) {
		String ip;
		try {
			ip = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			ip = InetAddress.getLoopbackAddress().getHostAddress();
		}
		int agentPort = port > 0 ? port : 8080;
		return new WAFAgent(ip + "_" + agentPort, System.getProperty("user.name"), ip, agentPort); //No I18N
	}

	private static Properties getWAFProperties() {
		File wafPropertiesFile = ConfigLocationUtil.getDefaultWAFPropertiesFile();
		if (wafPropertiesFile != null && wafPropertiesFile.exists()) {
			return WAFCommonUtil.convertFileAsProperties(wafPropertiesFile);
		}
		return new Properties();
	}

	/**
	 * Reads the app configuration the features of the agent are switched by.
	 */
	void initConfigurationContext() {
		Map<String, String> context = new HashMap<>();
		Map<String, WAFConfiguration> configurations = app.getConfiguration();
		if (configurations != null) {
			for (WAFConfiguration configuration : configurations.values()) {
				context.put(configuration.getName(), configuration.getValue());
			}
		}
		this.configurationContext = context;
	}

	/**
	 * Registers the authentication providers the app configuration names in "auth.providers" (comma separated class names).
	 */
	void loadAuthProviders() throws WAFAgentException {
		String providers = configurationContext.get("auth.providers"); //No I18N
		if (providers == null) {
			return;
		}
		for (String providerClass : StringUtil.splitToList(",", providers)) {
			try {
				Object provider = Class.forName(providerClass.trim()).getDeclaredConstructor().newInstance();
				if (provider instanceof com.zoho.waf.api.auth.AuthenticationProvider) {
					com.zoho.waf.api.auth.AuthenticationProviderRegistry.addAuthenticationProvider((com.zoho.waf.api.auth.AuthenticationProvider) provider);
				}
				if (provider instanceof com.zoho.waf.api.auth.AuthorizationProvider) {
					com.zoho.waf.api.auth.AuthorizationProviderRegistry.addAuthorizationProvider((com.zoho.waf.api.auth.AuthorizationProvider) provider);
				}
			} catch (ReflectiveOperationException e) {
				LOGGER.log(Level.SEVERE, "Auth provider {0} load failed. Exception: {1}", new Object[] { providerClass, e });
				throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_INITIALIZATION_FAILED, e);
			}
		}
	}

	/**
	 * Loads the attack indicator lists from the WAF server: {"list name": ["indicator", ...], ...}.
	 */
	void initAttackIndicatorList() {
		if (!isAttackIndicatorListsEnabled()) {
			return;
		}
		try {
			WAFAgentServerGetCall call = new WAFAgentServerGetCall(this, "/waf/agent/attackIndicators"); //No I18N
			call.addPortalIdToQueryParam();
			call.addQueryParam("appName", app.getName()); //No I18N
			JSONObject lists = call.getData();
			Map<String, AttackIndicatorList> indicatorLists = new HashMap<>();
			for (String name : lists.keySet()) {
				JSONArray indicators = lists.optJSONArray(name);
				if (indicators != null) {
					indicatorLists.put(name, new AttackIndicatorList(name, indicators));
				}
			}
			this.attackIndicatorLists = indicatorLists;
		} catch (WAFAgentServerCallException e) {
			LOGGER.log(Level.SEVERE, "Attack indicator lists fetch failed. Exception: {0}", e.getMessage());
		}
	}

	/**
	 * Applies the configuration changes the heart beat brings (delta sync) to the configuration manager of the agent.
	 */
	void initNotificationListeners() {
		synchronized (WAFAgentProxy.class) {
			// the listeners are static: added once, they notify the current agent
			if (notificationListenersAdded) {
				return;
			}
			notificationListenersAdded = true;
		}
		ConfigurationListenerManager.addListener(EnumSet.of(ConfigType.APP_CONFIG_ADD, ConfigType.APP_CONFIG_MODIFY, ConfigType.APP_CONFIG_DELETE,
				ConfigType.PORTAL_CONFIG_ADD, ConfigType.PORTAL_CONFIG_MODIFY, ConfigType.PORTAL_CONFIG_DELETE,
				ConfigType.APP_REGEX_ADD, ConfigType.APP_REGEX_MODIFY, ConfigType.APP_REGEX_DELETE, ConfigType.APP_PROTECTION,
				ConfigType.APP_API_PROTECTION_ADD, ConfigType.APP_API_PROTECTION_MODIFY, ConfigType.APP_API_PROTECTION_DELETE,
				ConfigType.RULE_ADD, ConfigType.RULE_MODIFY, ConfigType.RULE_DELETE,
				ConfigType.PROTECTION_POLICY_ADD, ConfigType.PROTECTION_POLICY_MODIFY, ConfigType.PROTECTION_POLICY_DELETE,
				ConfigType.PROTECTION_POLICY_RULE_ADD, ConfigType.PROTECTION_POLICY_RULE_MODIFY, ConfigType.PROTECTION_POLICY_RULE_DELETE,
				ConfigType.APP_USER_THREAT_ACTOR_ADD, ConfigType.APP_USER_THREAT_ACTOR_MODIFY, ConfigType.APP_USER_THREAT_ACTOR_DELETE,
				ConfigType.PORTAL_USER_THREAT_ACTOR_ADD, ConfigType.PORTAL_USER_THREAT_ACTOR_MODIFY, ConfigType.PORTAL_USER_THREAT_ACTOR_DELETE,
				ConfigType.PORTAL_IP_GROUP_ADD, ConfigType.PORTAL_IP_GROUP_MODIFY, ConfigType.PORTAL_IP_GROUP_DELETE,
				ConfigType.PORTAL_IP_CONFIG_ADD, ConfigType.PORTAL_IP_CONFIG_MODIFY, ConfigType.PORTAL_IP_CONFIG_DELETE,
				ConfigType.PORTAL_LOCATION_ADD, ConfigType.PORTAL_LOCATION_MODIFY, ConfigType.PORTAL_LOCATION_DELETE,
				ConfigType.API_ADD, ConfigType.API_MODIFY, ConfigType.API_DELETE,
				ConfigType.APP_DEFAULT_PARAM_ADD, ConfigType.APP_DEFAULT_PARAM_MODIFY, ConfigType.APP_DEFAULT_PARAM_DELETE,
				ConfigType.APP_DEFAULT_REQ_HEADER_ADD, ConfigType.APP_DEFAULT_REQ_HEADER_MODIFY, ConfigType.APP_DEFAULT_REQ_HEADER_DELETE,
				ConfigType.APP_DEFAULT_COOKIE_ADD, ConfigType.APP_DEFAULT_COOKIE_MODIFY, ConfigType.APP_DEFAULT_COOKIE_DELETE,
				ConfigType.POLICY_ADD, ConfigType.POLICY_MODIFY, ConfigType.POLICY_DELETE),
				(type, value) -> instance.notifyConfiguration(type, new JSONDataFormat(value)));
	}

	private void notifyConfiguration(ConfigType type, DataFormat data) throws GeneralException {
		WAFConfigurationManager manager = configurationManager;
		switch (type) {
		case APP_CONFIG_ADD: manager.addAppConfiguration(new WAFConfiguration(data)); initConfigurationContext(); break;
		case APP_CONFIG_MODIFY: manager.updateAppConfiguration(new WAFConfiguration(data)); initConfigurationContext(); break;
		case APP_CONFIG_DELETE: manager.removeAppConfiguration(new WAFConfiguration(data)); initConfigurationContext(); break;
		case PORTAL_CONFIG_ADD: manager.addPortalConfiguration(new WAFConfiguration(data)); break;
		case PORTAL_CONFIG_MODIFY: manager.updatePortalConfiguration(new WAFConfiguration(data)); break;
		case PORTAL_CONFIG_DELETE: manager.removePortalConfiguration(new WAFConfiguration(data)); break;
		case APP_REGEX_ADD: manager.addAppRegex(new WAFRegex(data)); break;
		case APP_REGEX_MODIFY: manager.updateAppRegex(new WAFRegex(data)); break;
		case APP_REGEX_DELETE: manager.removeAppRegex(new WAFRegex(data)); break;
		case APP_PROTECTION: manager.updateAppProtection(data); break;
		case APP_API_PROTECTION_ADD: manager.addAppApiProtection(data); break;
		case APP_API_PROTECTION_MODIFY: manager.updateAppApiProtection(data); break;
		case APP_API_PROTECTION_DELETE: manager.removeAppApiProtection(data); break;
		case RULE_ADD: manager.addPolicyRule(data); break;
		case RULE_MODIFY: manager.updatePolicyRule(data); break;
		case RULE_DELETE: manager.removePolicyRule(data); break;
		case PROTECTION_POLICY_ADD: manager.addProtectionPolicy(data); break;
		case PROTECTION_POLICY_MODIFY: manager.updateProtectionPolicy(data); break;
		case PROTECTION_POLICY_DELETE: manager.removeProtectionPolicy(data); break;
		case PROTECTION_POLICY_RULE_ADD: manager.addProtectionPolicyRule(data); break;
		case PROTECTION_POLICY_RULE_MODIFY: manager.updateProtectionPolicyRule(data); break;
		case PROTECTION_POLICY_RULE_DELETE: manager.removeProtectionPolicyRule(data); break;
		case APP_USER_THREAT_ACTOR_ADD: manager.addAppUserThreatActor(data); break;
		case APP_USER_THREAT_ACTOR_MODIFY: manager.updateAppUserThreatActor(data); break;
		case APP_USER_THREAT_ACTOR_DELETE: manager.removeAppUserThreatActor(data); break;
		case PORTAL_USER_THREAT_ACTOR_ADD: manager.addPortalUserThreatActor(data); break;
		case PORTAL_USER_THREAT_ACTOR_MODIFY: manager.updatePortalUserThreatActor(data); break;
		case PORTAL_USER_THREAT_ACTOR_DELETE: manager.removePortalUserThreatActor(data); break;
		case PORTAL_IP_GROUP_ADD: manager.addPortalIPGroup(data); break;
		case PORTAL_IP_GROUP_MODIFY: manager.updatePortalIPGroup(data); break;
		case PORTAL_IP_GROUP_DELETE: manager.removePortalIPGroup(data); break;
		case PORTAL_IP_CONFIG_ADD: manager.addPortalIPConfig(data); break;
		case PORTAL_IP_CONFIG_MODIFY: manager.updatePortalIPConfig(data); break;
		case PORTAL_IP_CONFIG_DELETE: manager.removePortalIPConfig(data); break;
		case PORTAL_LOCATION_ADD: manager.addPortalLocation(data); break;
		case PORTAL_LOCATION_MODIFY: manager.updatePortalLocation(data); break;
		case PORTAL_LOCATION_DELETE: manager.removePortalLocation(data); break;
		case API_ADD: manager.addAppAPI(WAFAppAPI.getInstance(app, data)); break;
		case API_MODIFY: manager.updateAppAPI(WAFAppAPI.getInstance(app, data)); break;
		case API_DELETE: manager.removeAppAPI(WAFAppAPI.getInstance(app, data)); break;
		case APP_DEFAULT_PARAM_ADD: manager.addAppDefaultParam(new WAFAppHttpAPIParam(app, data)); break;
		case APP_DEFAULT_PARAM_MODIFY: manager.updateAppDefaultParam(new WAFAppHttpAPIParam(app, data)); break;
		case APP_DEFAULT_PARAM_DELETE: manager.removeAppDefaultParam(new WAFAppHttpAPIParam(app, data)); break;
		case APP_DEFAULT_REQ_HEADER_ADD: manager.addAppDefaultReqHeader(new WAFAppHttpAPIRequestHeader(app, data)); break;
		case APP_DEFAULT_REQ_HEADER_MODIFY: manager.updateAppDefaultReqHeader(new WAFAppHttpAPIRequestHeader(app, data)); break;
		case APP_DEFAULT_REQ_HEADER_DELETE: manager.removeAppDefaultReqHeader(new WAFAppHttpAPIRequestHeader(app, data)); break;
		case APP_DEFAULT_COOKIE_ADD: manager.addAppDefaultCookie(new WAFAppHttpAPICookie(app, data)); break;
		case APP_DEFAULT_COOKIE_MODIFY: manager.updateAppDefaultCookie(new WAFAppHttpAPICookie(app, data)); break;
		case APP_DEFAULT_COOKIE_DELETE: manager.removeAppDefaultCookie(new WAFAppHttpAPICookie(app, data)); break;
		case POLICY_ADD: manager.addPolicy(new WAFProtectionPolicy(WAFAgentRuleEngineManager.getInstance(), data)); break;
		case POLICY_MODIFY: manager.updatePolicy(new WAFProtectionPolicy(WAFAgentRuleEngineManager.getInstance(), data)); break;
		case POLICY_DELETE: manager.removePolicy(new WAFProtectionPolicy(WAFAgentRuleEngineManager.getInstance(), data)); break;
		default: break;
		}
	}

	/*********************************************
	 * Heart beat
	 *********************************************/

	public void initHeartBeat(DataFormat heartBeatData) {
		WAFAgentHeartBeat newHeartBeat = new WAFAgentHeartBeat(heartBeatData);
		if (newHeartBeat.getAgentVersion() == null) {
			newHeartBeat.setAgentVersion(agentMilestone.getVersion());
		}
		this.heartBeat = newHeartBeat;
	}

	public WAFAgentHeartBeat getHeartBeat() {
		return heartBeat;
	}

	public Object getHeartBeatLockObj() {
		return heartBeatLockObj;
	}

	public boolean getIsPushActive() {
		return isPushActive;
	}

	/**
	 * Runs the heart beat again after the delay (then every 5 minutes); an instant sync skips the push check once.
	 */
	public void reIniHeartBeatScheduler(long delayTime, boolean instantSync) throws WAFAgentException {
		HeartBeatScheduler heartBeatScheduler = new HeartBeatScheduler(this, localCacheStore, delayTime, instantSync);
		if (scheduler.isScheduled(HEART_BEAT_TASK)) {
			scheduler.reStartTask(HEART_BEAT_TASK, heartBeatScheduler);
		} else {
			scheduler.scheduleTask(heartBeatScheduler);
		}
	}

	/*********************************************
	 * Models
	 *********************************************/

	public WAFPortal getWAFPortal() {
		return portal;
	}

	void setWAFPortal(WAFPortal portal) {
		this.portal = portal;
	}

	public WAFApp getWAFApp() {
		return app;
	}

	void setWAFApp(WAFApp app) {
		this.app = app;
	}

	public WAFAgent getWAFAgent() {
		return agent;
	}

	public WAFAgentMilestone getWAFAgentMilestone() {
		return agentMilestone;
	}

	public Pattern getWAFAppRegex(String regexName) {
		return app.getAppRegex(regexName);
	}

	public Pattern getWAFPortalRegex(String regexName) {
		return portal.getPortalRegex(regexName);
	}

	public WAFAppHttpAPIRequestHeader getDefaultContentLengthHeader() {
		return app.getDefaultContentLengthHeader();
	}

	public Map<String, AttackIndicatorList> getAttackIndicatorLists() {
		return attackIndicatorLists;
	}

	/*********************************************
	 * Agent configuration
	 *********************************************/

	public String getWAFServerHost() {
		return agentConfiguration.getWAFServerHost();
	}

	public String getAgentConfigLocation() {
		return agentConfiguration.getAgentConfigLocation();
	}

	public String getAgentLocalCacheStore() {
		return agentConfiguration.getAgentConfigCache();
	}

	public AgentAuthenticator getAgentAuthenticator() {
		return agentConfiguration.getAgentAuthenticator();
	}

	private boolean isEnabled(String configName, boolean defaultValue) {
		String value = configurationContext.get(configName);
		return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
	}

	public boolean isHeaderValidationEnabled() {
		return isEnabled(HEADER_VALIDATION, true);
	}

	public boolean isCookieValidationEnabled() {
		return isEnabled(COOKIE_VALIDATION, true);
	}

	public boolean isBodyValidationEnabled() {
		return isEnabled(BODY_VALIDATION, true);
	}

	public boolean isEnabledAPISecurity() {
		return isEnabled(API_SECURITY, true);
	}

	public boolean isApiDiscoveryEnabled() {
		return isEnabled(API_DISCOVERY, false);
	}

	/**
	 * @return whether sample requests are recorded for the WAF server (api.access.record.enabled, with a local cache store)
	 */
	public boolean isAPIAccessRecordEnable() {
		return apiRecord != null;
	}

	public boolean isAPIAccessStatsEnabled() {
		return isEnabled(API_ACCESS_STATS, true);
	}

	public boolean isMonitorMaliciousRemoteIPEnable() {
		return isEnabled(MONITOR_MALICIOUS_REMOTE_IP, false);
	}

	public boolean isAttackIndicatorListsEnabled() {
		return isEnabled(ATTACK_INDICATOR_LISTS, false);
	}

	public boolean isDefaultProtectionPolicyEnabled() {
		return isEnabled(DEFAULT_PROTECTION_POLICY, false);
	}

	public boolean isAttackTaintEnabled() {
		return isEnabled(ATTACK_TAINT, false) && attackTaintTracker != null;
	}

	public boolean isPIIDetectionEnabled() {
		return isEnabled(PII_DETECTION, false);
	}

	public String getClientIdName() {
		String clientIdName = configurationContext.get(CLIENT_ID_NAME);
		return clientIdName != null ? clientIdName : "_zwaf_client_id"; //No I18N
	}

	/*********************************************
	 * Services
	 *********************************************/

	public TraceIdGenerator getTraceIdGenerator() {
		return traceIdGenerator;
	}

	public WAFAgentStats getAgentStats() {
		return agentStats;
	}

	public WAFEventQueue getEventQueue() {
		return eventQueue;
	}

	public LiveAttackQueue getLiveAttackQueue() {
		return liveAttackQueue;
	}

	public ConcurrentMap<Long, Long> getNotifiedAttacks() {
		return notifiedAttacks;
	}

	public APIAccessRecord getAPIRecord() {
		return apiRecord;
	}

	public AttackTaintTracker getAttackTaintTracker() {
		return attackTaintTracker;
	}

	public PIIDetector getPIIDetector() {
		return piiDetector;
	}

	/**
	 * The address of the client of the request: when the request comes from one of the proxies of the app
	 * configuration "proxy.ips", the last address of X-Forwarded-For that is not a proxy.
	 */
	public String switchIP(String remoteAddr, WAFRequestWrapper request) throws WAFAgentException {
		String proxyIPs = configurationContext.get(PROXY_IPS);
		if (proxyIPs == null || remoteAddr == null) {
			return remoteAddr;
		}
		List<String> proxies = StringUtil.splitToList(",", proxyIPs);
		if (!isProxy(proxies, remoteAddr)) {
			return remoteAddr;
		}
		String forwardedFor = request.getHeader("X-Forwarded-For"); //No I18N
		if (forwardedFor == null) {
			return remoteAddr;
		}
		String[] forwarded = forwardedFor.split(",");
		for (int i = forwarded.length - 1; i >= 0; i--) {
			String ip = forwarded[i].trim();
			if (!IPUtil.isValidIP(ip)) {
				LOGGER.log(Level.WARNING, "Invalid IP in X-Forwarded-For: {0}", ip);
				return remoteAddr;
			}
			if (!isProxy(proxies, ip)) {
				return ip;
			}
		}
		return remoteAddr;
	}

	private static boolean isProxy(List<String> proxies, String ip) {
		for (String proxy : proxies) {
			if (proxy.trim().equals(ip)) {
				return true;
			}
		}
		return false;
	}
}
