/*
 * Builds the WAF agent's in-memory portal, app and agent model from a configuration store, and
 * later applies incremental changes to the app's regexes, default headers, params and cookies, API
 * protection rules, app protection and APIs. The public initialize method runs preInitialize,
 * initializeImpl and postInitialize in that order. initializeImpl loads the portal and app (store
 * data first, agent proxy as fallback), links them and registers them on the proxy, fills the app
 * through initApp, and loads the agent last. Provider methods read raw DataFormat records from the
 * store and return null when there is nothing to load, and convert methods turn those records into
 * maps or collections keyed by name. The mutators write through the app field, so they must run
 * only after initialize has set it.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.instrumentation.WAFJavaInstrumentation;
import com.zoho.waf.agent.ip.WAFIPGroup;
import com.zoho.waf.agent.location.WAFCountryLocation;
import com.zoho.waf.agent.location.WAFLocation;
import com.zoho.waf.agent.location.WAFWorkLocation;
import com.zoho.waf.agent.protection.policy.WAFProtectionPolicyStore;
import com.zoho.waf.agent.store.WAFConfigStore;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.WAFAppAPIConfiguration;
import com.zoho.waf.api.auth.WAFFeatureOperation;
import com.zoho.waf.api.auth.WAFRoleFeatureOperation;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.http.WAFAppHttpAPICookie;
import com.zoho.waf.api.http.WAFAppHttpAPIParam;
import com.zoho.waf.api.http.WAFAppHttpAPIRequestHeader;
import com.zoho.waf.api.protection.GeoFenceProtectionRule;
import com.zoho.waf.api.protection.HSTSAPIProtectionRule;
import com.zoho.waf.api.protection.HttpAPIProtectionRule;
import com.zoho.waf.api.protection.HttpMethodProtectionRule;
import com.zoho.waf.api.protection.MatrixParamAPIProtectionRule;
import com.zoho.waf.api.protection.RemoteIPProtectionRule;
import com.zoho.waf.api.protection.attack.HttpAPIAttackProtection;
import com.zoho.waf.api.protection.attack.pathtraversal.PathTraversalProtection;
import com.zoho.waf.core.rule.PolicyException;
import com.zoho.waf.core.rule.RuleEngineManager;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.WAFProtectionPolicy;
import com.zoho.waf.core.template.Template;
import com.zoho.waf.core.template.error.TemplateException;
import com.zoho.waf.util.StringOrPatternKeyMap;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.error.GeneralErrorCode;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormatIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base for configuration managers. A subclass must implement reInitialize and may override the
 * hooks (preInitialize, initializeImpl, postInitialize) and any provider or convert method to
 * change where each piece of configuration comes from.
 */
public abstract class WAFConfigurationManager {

   private static final Logger LOGGER = Logger.getLogger(WAFConfigurationManager.class.getName());

   /**
    * Receives the app and portal during initializeImpl. It also supplies the fallback portal, app
    * and agent, the feature flags for the default protection policy and API discovery, and the
    * owning app that the convert methods pass to every object they build.
    */
   protected final WAFAgentProxy agentProxy;
   /**
    * May be null after the one-argument constructor. It is not final, so a subclass can assign it
    * before initialize; preInitialize refuses to continue while it is null.
    */
   protected WAFConfigStore configStore;
   /**
    * Set by initializeImpl; portal, app and agent stay null until initialize has run, and the
    * getters below return them as they are.
    */
   protected WAFPortal portal;
   /**
    * Holds the live app that the mutator methods change through its setters; every mutator
    * dereferences it, so calling one before initialize fails on a null app.
    */
   protected WAFApp app;
   protected WAFAgent agent;

   /**
    * Leaves the config store null; unless a subclass assigns configStore before initialize,
    * preInitialize returns false and initialize throws AGENT_INITIALISATION_FAILED.
    */
   protected WAFConfigurationManager(WAFAgentProxy agentProxy){
      this(agentProxy, null);
   }

   protected WAFConfigurationManager(WAFAgentProxy agentProxy, WAFConfigStore configStore){
      this.agentProxy = agentProxy;
      this.configStore = configStore;
   }

   /**
    * Final template method. A false from preInitialize stops everything with
    * AGENT_INITIALISATION_FAILED, and an exception thrown by initializeImpl propagates before
    * postInitialize runs, so postInitialize only ever sees a fully built app.
    */
   public final void initialize() throws WAFAgentException{
      if (!preInitialize()){
         throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_INITIALISATION_FAILED);
      }
      initializeImpl();
      postInitialize();
   }

   /**
    * Default precondition check: only the presence of a config store is verified. A missing store
    * is logged as severe and reported as false rather than thrown, which lets initialize choose
    * the error code.
    */
   protected boolean preInitialize() throws WAFAgentException{
      if (configStore == null){
         LOGGER.log(Level.SEVERE, "Config store not configured");
         return false;
      }
      return true;
   }

   /**
    * Portal and app are loaded first, and the app must be registered on the proxy before initApp
    * runs. Many convert methods (toAppProtection, toAppDefaultReqHeaders, toAppAPIProtections,
    * toTemplate and others) fetch the owning app through agentProxy.getWAFApp(), so without that
    * step they would attach new objects to a stale or absent app. The agent is loaded last and
    * does not depend on the app steps.
    */
   protected void initializeImpl() throws WAFAgentException{
      this.portal = getPortal();
      this.app = getApp();

      // Links the app to its portal before either is handed to the proxy, so anything the proxy
      // derives from the app already sees the portal.
      app.setWAFPortal(portal);
      this.agentProxy.setWAFApp(app);
      this.agentProxy.setWAFPortal(portal);
      // Runs every app provider in a fixed order; a WAFAgentException from any step aborts
      // initialization and leaves agent unset.
      initApp();
      this.agent = getAgent();
   }
   /**
    * Empty hook that runs only after initializeImpl has returned normally; subclasses override it
    * for work that needs the fully built portal, app and agent.
    */
   protected void postInitialize() throws WAFAgentException {

   }

   /**
    * Subclasses decide how to rebuild the configuration and report the outcome through the boolean
    * result.
    */
   public abstract boolean reInitialize() throws WAFAgentException;

   protected WAFPortal getPortal() throws WAFAgentException {
      // Store data wins: a non-null portal record builds a new WAFPortal, and only a null record
      // falls back to the portal the proxy already holds. getApp and getAgent follow the same
      // rule.
      DataFormat portalData = configStore.getPortal();
      if (portalData != null) {
         return new WAFPortal(portalData);
      }
      return agentProxy.getWAFPortal();
   }

   protected WAFApp getApp() throws WAFAgentException {
      // When the store has no app record the proxy's own app is returned, so the later setWAFApp
      // call in initializeImpl registers that same object again.
      DataFormat appData = configStore.getApp();
      if (appData != null){
         return new WAFApp(appData);
      }
      return agentProxy.getWAFApp();
   }

   protected WAFAgent getAgent() throws WAFAgentException {
      // Called at the end of initializeImpl, after the app is fully built; a store record replaces
      // whatever agent the proxy holds.
      DataFormat agentData = configStore.getAgent();
      if (agentData != null){
         return new WAFAgent(agentData);
      }
      return agentProxy.getWAFAgent();
   }

   protected void initApp() throws WAFAgentException {
      // Configurations go first because initAppConfigurations also asks the proxy to build its
      // configuration context and load auth providers. The default and app API protection rules
      // are set on the app before the app protection is built, and templates before policies.
      // Providers that find nothing return null, and the plain setters pass that null straight to
      // the app, while initAppPolicies and initAppAPI skip a null instead.
      initAppConfigurations(getAppConfigurations());
      app.setAppRegex(getAppRegex());
      app.setDefaultRequestHeaders(getDefaultReqHeaders());
      app.setDefaultParams(getDefaultParams());
      app.setDefaultCookies(getDefaultCookies());
      app.setAppProtectionPolicy(getAppProtectionPolicy());
      app.setAPIProtectionPolicy(getAPIProtectionPolicy());
      app.setDefaultAPIProtectionRules(getDefaultAPIProtections());
      app.setAPIProtectionRule(getAPIProtectionRules());
      initAppProtection(getAppProtection());
      app.setRoleFeatureOperations(getRoleFeatureOperations());
      app.setTemplates(getAppTemplates());
      // The default protection policy is loaded only when the proxy enables it, and a broken
      // default policy stops initialization rather than being skipped.
      initDefaultProtectionPolicy();
      initAppPolicies(getPolicies());
      initAppAPI(getAppAPIConfiguration());
      app.setInstrumentationConfig(getInstrumentationConfigs());
      app.setAppUserThreatActorMap(getAppUserThreatActor());
   }

   protected void initAppConfigurations(Map<String, WAFConfiguration> appConfigurations) throws WAFAgentException{
      // Sets the configurations on the app first, then has the proxy initialize its configuration
      // context and load auth providers, in that order.
      app.setConfiguration(appConfigurations);
      agentProxy.initConfigurationContext();
      agentProxy.loadAuthProviders();
   }

   protected void initAppProtection(AppProtection appProtection) throws WAFAgentException{
      // Override point: the default simply stores the given protection, which may be null when the
      // store had none.
      this.app.setAppProtection(appProtection);
   }

   protected void initDefaultAppProtection() throws WAFAgentException{
      // Replaces the app protection only when the store has a default one; a null default leaves
      // the current protection untouched and logs nothing.
      AppProtection defaultAppProtection = getDefaultAppProtection();
      if (defaultAppProtection != null){
         LOGGER.log(Level.INFO, "Default app protection initialized");
         app.setAppProtection(defaultAppProtection);
      }
   }

   protected void initDefaultProtectionPolicy() throws WAFAgentException{
      // Two gates must pass: the proxy flag, then a non-null policy from the store. A policy that
      // fails to build throws from getDefaultProtectionPolicy, so it is never silently dropped.
      if(agentProxy.isDefaultProtectionPolicyEnabled()) {
         WAFProtectionPolicy defaultProtectionPolicy = getDefaultProtectionPolicy();
         if (defaultProtectionPolicy != null) {
            LOGGER.log(Level.INFO, "Default protection policy initialized");
            app.setDefaultProtectionPolicy(defaultProtectionPolicy);
         }
      }
   }

   protected void initAppPolicies(Collection<WAFProtectionPolicy> policies) {
      // A null or empty collection leaves whatever policies the app already holds; it never clears
      // them.
      if (policies != null && !policies.isEmpty()) {
         app.setPolicies(policies);
      }
   }

   protected void initAppAPI(WAFAppAPIConfiguration apiConfiguration) throws WAFAgentException{
      // A configuration from the store always wins. Without one, an empty configuration bound to
      // the proxy is created only when API discovery is enabled; otherwise the app's current API
      // configuration is left as it is.
      if (apiConfiguration != null) {
         app.setAppAPIConfiguration(apiConfiguration);
      }
      else if (agentProxy.isApiDiscoveryEnabled()){
         app.setAppAPIConfiguration(new WAFAppAPIConfiguration(agentProxy));
      }
   }

   protected void initAgent(DataFormat agentData) throws WAFAgentException {
      // Replaces the agent outright from the given record without consulting the store or the
      // proxy.
      this.agent = new WAFAgent(agentData);
   }

   /**
    * Returns the portal set up during initialization.
    */
   public WAFPortal getWAFPortal() throws WAFAgentException{
      return this.portal;
   }

   /**
    * Returns the live app, not a copy; null before initialize.
    */
   public WAFApp getWAFApp() throws WAFAgentException{
      return this.app;
   }
   
   public WAFAgent getWAFAgent() throws WAFAgentException{
      return this.agent;
   }
   
   /***********************************************
    * Specific provider methods
    **********************************************/
   
   protected Map<String, WAFConfiguration> getAppConfigurations() throws WAFAgentException{
      // Every provider reads the store again on each call and builds new objects, so the result
      // never reflects changes made later through the mutators unless the store itself changed.
      // Here a collection that WAFCommonUtil.isValid rejects gives null instead of an empty map.
      Collection<DataFormat> appConfigurationDataCollection = configStore.getAppConfiguration();
      if (WAFCommonUtil.isValid(appConfigurationDataCollection)){
         return toAppConfiguration(appConfigurationDataCollection);
      }
      return null;
   }

   protected Map<String, WAFRegex> getAppRegex() throws WAFAgentException {
      // Also used by addAppRegex, updateAppRegex and removeAppRegex as their starting point, so
      // those edit a freshly converted copy of the store's regexes rather than the map the app
      // currently holds.
      Collection<DataFormat> appRegexDataCollection = configStore.getAppRegex();
      if (WAFCommonUtil.isValid(appRegexDataCollection)){
         return toAppRegex(appRegexDataCollection);
      }
      return null;
   }

   protected AppProtection getDefaultAppProtection() throws WAFAgentException {
      // Reads a separate default record from the store; initDefaultAppProtection uses it, while
      // initApp uses getAppProtection.
      DataFormat appProtectionData = this.configStore.getDefaultAppProtection();
      if (appProtectionData != null){
         return toAppProtection(appProtectionData);
      }
      return null;
   }

   protected AppProtection getAppProtection() throws WAFAgentException{
      // Also called by updateAppProtection, updateAppApiProtection and removeAppApiProtection to
      // rebuild the protection from the store after a change.
      DataFormat appProtectionData = this.configStore.getAppProtection();
      if (appProtectionData != null){
         return toAppProtection(appProtectionData);
      }
      return null;
   }

   protected StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader> getDefaultReqHeaders() throws WAFAgentException{
      // Returns null when the store has no valid header records; addAppDefaultReqHeader then
      // starts from an empty map, whereas removeAppDefaultReqHeader uses the result directly.
      Collection<DataFormat> defaultRequestHeadersDataCollection = configStore.getAppDefaultReqHeaders();
      if (WAFCommonUtil.isValid(defaultRequestHeadersDataCollection)){
         return toAppDefaultReqHeaders(defaultRequestHeadersDataCollection);
      }
      return null;
   }

   protected StringOrPatternKeyMap<String, WAFAppHttpAPIParam> getDefaultParams() throws WAFAgentException{
      Collection<DataFormat> defaultParamsDataCollection = configStore.getAppDefaultParams();
      if (WAFCommonUtil.isValid(defaultParamsDataCollection)){
         return toAppDefaultParams(defaultParamsDataCollection);
      }
      return null;
   }

   protected StringOrPatternKeyMap<String, WAFAppHttpAPICookie> getDefaultCookies() throws WAFAgentException{
      Collection<DataFormat> defaultCookieDataCollection = this.configStore.getAppDefaultCookie();
      if (WAFCommonUtil.isValid(defaultCookieDataCollection)){
         return toAppDefaultCookies(defaultCookieDataCollection);
      }
      return null;
   }

   protected Map<String, HttpAPIProtectionRule> getAPIProtectionRules() throws WAFAgentException {
      // Only a null iterator gives null; an iterator with no elements produces an empty map, which
      // the app receives as is.
      DataFormatIterator apiProtections = this.configStore.getAppAPIProtections();
      if (apiProtections != null){
         return toAppAPIProtections(apiProtections);
      }
      return null;
   }

   protected Map<String, HttpAPIProtectionRule> getDefaultAPIProtections() throws WAFAgentException{
      // Uses the same converter as the app-specific rules, so defaults follow the same per-rule
      // skipping on RuleException.
      DataFormatIterator apiProtections = this.configStore.getDefaultAPIProtections();
      if (apiProtections != null){
         return toAppAPIProtections(apiProtections);
      }
      return null;
   }

   protected Map<String, WAFRoleFeatureOperation> getRoleFeatureOperations() throws WAFAgentException{
      // As with API protections, an empty iterator yields an empty map rather than null.
      DataFormatIterator appRoleFeatureOperationDataIterator = this.configStore.getAppRoleFeatureOperations();
      if (appRoleFeatureOperationDataIterator != null){
         return toRoleFeatureOperations(appRoleFeatureOperationDataIterator);
      }
      return null;
   }

   protected WAFAppAPIConfiguration getAppAPIConfiguration() throws WAFAgentException {
      // Also called by updateAppApiProtection and removeAppApiProtection, which replace the app's
      // API configuration with this freshly built one, null included.
      Collection<DataFormat> appAPIDataCollection = this.configStore.getAppAPI();
      if (WAFCommonUtil.isValid(appAPIDataCollection)){
         return toAppAPIConfiguration(appAPIDataCollection);
      }
      return null;
   }

   protected Map<String, Template> getAppTemplates() throws WAFAgentException {
      // A collection rejected by WAFCommonUtil.isValid gives null; otherwise the first template
      // that fails to build aborts the whole load.
      Collection<DataFormat> templateDatas = this.configStore.getAppTemplates();
      if (WAFCommonUtil.isValid(templateDatas)){
         return toTemplate(templateDatas);
      }
      return null;
   }

   protected WAFProtectionPolicyStore getAppProtectionPolicy() throws WAFAgentException {
      // Unlike the iterator providers above, an iterator that is present but empty also returns
      // null. Each record becomes a policy in a WAFProtectionPolicyStore, and one that throws
      // RuleException is logged with its NAME and POLICY_AUTO_ID and skipped. For example, three
      // records where the second fails yield a store holding the first and third.
      DataFormatIterator protectionPolciesData = this.configStore.getAppProtectionPolicy();
      if (protectionPolciesData != null && protectionPolciesData.hasNext()){
         WAFProtectionPolicyStore appProtectionPolicy = new WAFProtectionPolicyStore();
         while (protectionPolciesData.hasNext()){
            DataFormat cachedProtectionPolicyData = protectionPolciesData.next();
            try {
               // The fully qualified name is needed because the imported WAFProtectionPolicy is
               // the core rule class; these app and API protection policies use the agent
               // package's class of the same simple name.
               appProtectionPolicy.add(com.zoho.waf.agent.protection.policy.WAFProtectionPolicy.getInstance(cachedProtectionPolicyData));
            } catch (RuleException ex) {
               LOGGER.log(Level.SEVERE, "APP Protection Policy {0} with id {1} initialization failed while loading from cache or on full fetch, due to exception : {2}, logging the exception and ingnoring the policy"
                       , new Object[]{cachedProtectionPolicyData.getString("NAME"), String.valueOf(cachedProtectionPolicyData.get("POLICY_AUTO_ID")), ex.getMessage()});
            }

         }
         return appProtectionPolicy;
      }
      return null;
   }

   protected WAFProtectionPolicyStore getAPIProtectionPolicy() throws WAFAgentException {
      // Same handling as the app protection policies, but reads the store's API protection policy
      // records, so a failing record is skipped here as well instead of stopping initialization.
      DataFormatIterator protectionPolciesData = this.configStore.getAPIProtectionPolicy();
      if (protectionPolciesData != null && protectionPolciesData.hasNext()){
         WAFProtectionPolicyStore apiProtectionPolicy = new WAFProtectionPolicyStore();
         while (protectionPolciesData.hasNext()){
            DataFormat cachedProtectionPolicyData = protectionPolciesData.next();
            try {
               apiProtectionPolicy.add(com.zoho.waf.agent.protection.policy.WAFProtectionPolicy.getInstance(cachedProtectionPolicyData));
            } catch (RuleException ex) {
               LOGGER.log(Level.SEVERE, "API Protection Policy {0} with id {1} initialization failed while loading from cache or on full fetch, due to exception : {2}, logging the exception and ingnoring the policy"
                       , new Object[]{cachedProtectionPolicyData.getString("NAME"), String.valueOf(cachedProtectionPolicyData.get("POLICY_AUTO_ID")), ex.getMessage()});
            }
         }
         return apiProtectionPolicy;
      }
      return null;
   }

   protected WAFProtectionPolicy getDefaultProtectionPolicy() throws WAFAgentException {
      // In contrast to the app and API protection policies, a RuleException or PolicyException
      // here is fatal. It is logged and rethrown as POLICY_INITIALIZATION_FAILED, which stops
      // initDefaultProtectionPolicy and therefore initialize.
      DataFormat defaultProtectionPolicyData = this.configStore.getDefaultProtectionPolicy();
      if(defaultProtectionPolicyData != null) {
         try{
            // The shared rule engine manager instance is passed into each policy;
            // toPolicyDataFormatCollection obtains it the same way.
            RuleEngineManager ruleEngineManager = WAFAgentRuleEngineManager.getInstance();
            return new WAFProtectionPolicy(ruleEngineManager, defaultProtectionPolicyData);
         } catch (RuleException | PolicyException e) {
            LOGGER.log(Level.SEVERE, "Default Protection Policy initialization failed. Exception: {0}", e.getMessage());
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.POLICY_INITIALIZATION_FAILED, e);
         }
      }
      return null;
   }

   protected Collection<WAFProtectionPolicy> getPolicies() throws WAFAgentException{
      // A null or empty record collection returns null, and initAppPolicies treats that as nothing
      // to set. Any one policy that fails aborts the whole load with POLICY_INITIALIZATION_FAILED;
      // no partial list is returned.
      try {
         Collection<DataFormat> policyDatas = this.configStore.getPolicy();
         if (policyDatas == null || policyDatas.isEmpty()){
            return null;
         }
         return toPolicyDataFormatCollection(policyDatas);
      } catch (RuleException | PolicyException e) {
         LOGGER.log(Level.SEVERE, "Policy initialization failed. Exception: {0}", e.getMessage());
         throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.POLICY_INITIALIZATION_FAILED, e);

      }
   }

   protected Collection<WAFJavaInstrumentation> getInstrumentationConfigs() throws WAFAgentException {
      // By default no instrumentation configurations are supplied, so initApp hands null to the
      // app unless a subclass overrides this.
      return null;
   }

   protected Collection<com.zoho.waf.agent.ratelimiter.server.CacheConfiguration> getCacheConfigurations() throws WAFAgentException {
      return null;
   }

   protected WAFUserThreatActorMap getAppUserThreatActor() throws WAFAgentException{
      // A null or empty collection gives null; otherwise a new WAFUserThreatActorMap is filled
      // from every record through init before being returned.
      Collection<DataFormat> userThreatActorConfig = this.configStore.getAppUserThreatActor();
      if (userThreatActorConfig != null && !userThreatActorConfig.isEmpty()){
         WAFUserThreatActorMap userThreatActorMap = new WAFUserThreatActorMap();
         userThreatActorMap.init(userThreatActorConfig);
         return userThreatActorMap;
      }
      return null;
   }

   protected Map<Long, WAFIPGroup> getPortalIPGroup() throws WAFAgentException{
      // Groups are keyed by their IP group id, so two records with the same id leave only the
      // later one. An empty store result gives null rather than an empty map.
      Collection<DataFormat> ipGroup = this.configStore.getPortalIPGroup();
      if (ipGroup != null && !ipGroup.isEmpty()){
         Map<Long, WAFIPGroup> ipGroupMap = new HashMap<Long, WAFIPGroup>();
         for(DataFormat ipGroupData : ipGroup) {
            WAFIPGroup ipGroupObj = new WAFIPGroup(ipGroupData);
            ipGroupMap.put(ipGroupObj.getIPGroupID(), ipGroupObj);
         }
         return ipGroupMap;
      }
      return null;
   }

   protected Map<String, WAFLocation> getPortalLocation() throws WAFAgentException{
      // Each record's TYPE decides which location class to build, and the map is keyed by location
      // name, so a later record with a duplicate name replaces an earlier one.
      Collection<DataFormat> portalLocation = this.configStore.getPortalLocation();
      if (portalLocation != null && !portalLocation.isEmpty()){
         Map<String, WAFLocation> poratlLocationMap = new HashMap<String, WAFLocation>();
         for(DataFormat portalLocationData : portalLocation) {
            WAFLocation location = null;
            int type = WAFCommonUtil.toInt(portalLocationData.get("TYPE"));
            // TYPE is used as a position in LOCATION_TYPE.values(), in declaration order. TYPE 0
            // picks the first constant and TYPE 2 the third, and a number past the last constant
            // throws ArrayIndexOutOfBoundsException. Reordering the enum constants would change
            // the meaning of stored values.
            WAFLocation.LOCATION_TYPE locationType = WAFLocation.LOCATION_TYPE.values()[type];
            switch (locationType){
               case LOCATION:
                  location = new WAFLocation(portalLocationData);
                  break;
               case COUNTRY_LOCATION:
                  location = new WAFCountryLocation(portalLocationData);
                  break;
               case WORK_LOCATION:
                  location = new WAFWorkLocation(portalLocationData);
                  break;
            }
            poratlLocationMap.put(location.getName(), location);
         }
         return poratlLocationMap;
      }

      return null;
   }

   protected WAFUserThreatActorMap getPortalUserThreatActor() throws WAFAgentException{
      // Same construction as the app threat actor map, but reads the portal-level records.
      Collection<DataFormat> userThreatActorConfig = this.configStore.getPortalUserThreatActor();
      if (userThreatActorConfig != null && !userThreatActorConfig.isEmpty()){
         WAFUserThreatActorMap userThreatActorMap = new WAFUserThreatActorMap();
         userThreatActorMap.init(userThreatActorConfig);
         return userThreatActorMap;
      }
      return null;

   }

   protected Map<String, WAFConfiguration> getPortalConfigurations() throws WAFAgentException{
      // Portal configurations reuse the app converter, so they are keyed by configuration name in
      // the same way.
      Collection<DataFormat> portalConfigurationDataCollection = configStore.getPortalConfiguration();
      if (WAFCommonUtil.isValid(portalConfigurationDataCollection)){
         return toAppConfiguration(portalConfigurationDataCollection);
      }
      return null;
   }


   /***********************************************
    * Convert Methods
    **********************************************/

   /**
    * Converts the appAPIConfigurationDatas to a WAFAppAPIConfiguration.
    */
   WAFAppAPIConfiguration toAppAPIConfiguration(Collection<DataFormat> appAPIConfigurationDatas) throws WAFAgentException {
      // Starts from an empty top-level configuration bound to the proxy and routes each API into
      // it by protocol. The first RuleException or APIException aborts everything with
      // APP_API_INITIALIZATION_FAILED, so no partial configuration is returned.
      WAFAppAPIConfiguration appAPIConfiguration = new WAFAppAPIConfiguration(agentProxy);
      for (DataFormat appAPIConfigurationData : appAPIConfigurationDatas) {
         try {
            WAFAppAPI api = WAFAppAPI.getInstance(agentProxy.getWAFApp(),appAPIConfigurationData);
            addAppAPI(appAPIConfiguration, api);
         } catch (RuleException | APIException e) {
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_INITIALIZATION_FAILED, e);
         }
      }
      return appAPIConfiguration;
   }

   private void addAppAPI(WAFAppAPIConfiguration appAPIConfiguration, WAFAppAPI api) throws APIException {
      // Obtains the configuration for the API's protocol from the given top-level configuration
      // and adds the API there, so APIs end up grouped by protocol. The public addAppAPI,
      // updateAppAPI and removeAppAPI work through the same per-protocol lookup.
      WAFAppAPIConfiguration apiConfiguration = appAPIConfiguration.getInstance(agentProxy, api.getProtocol());
      apiConfiguration.addAPI(api);
   }

   protected Map<String, WAFConfiguration> toAppConfiguration(Collection<DataFormat> appConfigurationDataCollection){
      // Keyed by configuration name; with duplicate names the later record wins, since put
      // overwrites.
      Map<String, WAFConfiguration> appConfiguration = new HashMap<>();
      for (DataFormat confRO : appConfigurationDataCollection){
         WAFConfiguration config = new WAFConfiguration(confRO);
         appConfiguration.put(config.getName(), config);
      }
      return appConfiguration;
   }

   protected Map<String, WAFRegex> toAppRegex(Collection<DataFormat> appRegexDataCollection) {
      // Keyed by regex name, with a later duplicate replacing an earlier one.
      Map<String, WAFRegex> appRegex = new HashMap<>();
      for (DataFormat regexData : appRegexDataCollection) {
         WAFRegex regex = new WAFRegex(regexData);
         appRegex.put(regex.getName(), regex);
      }
      return appRegex;
   }

   protected AppProtection toAppProtection(DataFormat appProtectionData){
      // Binds the protection to the app the proxy currently holds, which initializeImpl has set
      // before initApp calls this.
      return new AppProtection(agentProxy.getWAFApp(), appProtectionData);
   }

   protected StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader> toAppDefaultReqHeaders(Collection<DataFormat> defaultReqHeadersData) throws WAFAgentException{
      try {
         // Each header is stored under both its name and its name pattern through the map's
         // three-argument put. The first APIException or RuleException discards all headers built
         // so far and is rethrown as APP_API_INITIALIZATION_FAILED.
         StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader> defaultReqHeaders = new StringOrPatternKeyMap<>();
         for (DataFormat defaultReqHeaderData : defaultReqHeadersData) {
            WAFAppHttpAPIRequestHeader defaultReqHeader = new WAFAppHttpAPIRequestHeader(agentProxy.getWAFApp(), defaultReqHeaderData);
            defaultReqHeaders.put(defaultReqHeader.getName(), defaultReqHeader.getNamePattern(), defaultReqHeader);
         }
         return defaultReqHeaders;
      } catch (APIException | RuleException e) {
         throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_INITIALIZATION_FAILED, e);
      }
   }

   protected StringOrPatternKeyMap<String, WAFAppHttpAPIParam> toAppDefaultParams(Collection<DataFormat> defaultParamsData) throws WAFAgentException{
      try {
         // Same handling as the default request headers: keyed by name and name pattern, with any
         // failure aborting the whole map.
         StringOrPatternKeyMap<String, WAFAppHttpAPIParam> defaultParams = new StringOrPatternKeyMap<>();
         for (DataFormat defaultParamData : defaultParamsData) {
            WAFAppHttpAPIParam defaultParam = new WAFAppHttpAPIParam(agentProxy.getWAFApp(), defaultParamData);
            defaultParams.put(defaultParam.getName(), defaultParam.getNamePattern(), defaultParam);
         }
         return defaultParams;
      } catch (APIException | RuleException e) {
         throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_INITIALIZATION_FAILED, e);
      }
   }

   protected StringOrPatternKeyMap<String, WAFAppHttpAPICookie> toAppDefaultCookies(Collection<DataFormat> defaultCookiesDataCollection) throws WAFAgentException{
      try {
         // Same all-or-nothing handling as headers and params, reported with the same
         // APP_API_INITIALIZATION_FAILED code.
         StringOrPatternKeyMap<String, WAFAppHttpAPICookie> defaultCookies = new StringOrPatternKeyMap<>();
         for(DataFormat defaultCookieData : defaultCookiesDataCollection) {
            WAFAppHttpAPICookie defaultCookie = new WAFAppHttpAPICookie(agentProxy.getWAFApp(), defaultCookieData);
            defaultCookies.put(defaultCookie.getName(), defaultCookie.getNamePattern(), defaultCookie);
         }
         return defaultCookies;
      } catch (APIException | RuleException e) {
         throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_INITIALIZATION_FAILED, e);
      }
   }

   protected Map<String, HttpAPIProtectionRule> toAppAPIProtections(DataFormatIterator apiProtections) throws WAFAgentException{
      try {
         // Two levels of failure. A RuleException for one rule is logged with the raw record and
         // that rule is skipped, while an APIException anywhere aborts the whole map as
         // APP_API_INITIALIZATION_FAILED. Rules are keyed by name, so a duplicate name keeps the
         // later rule.
         Map<String, HttpAPIProtectionRule> appApiProtectionRules = new HashMap<>();

         while (apiProtections.hasNext()) {
            DataFormat apiProtection = apiProtections.next();
            // TYPE is upper-cased before the enum lookup, so a stored "abc" is looked up as ABC. A
            // value matching no constant makes valueOf throw IllegalArgumentException, which
            // neither catch block handles.
            HttpAPIProtectionRule.API_PROTECTION_TYPE type = HttpAPIProtectionRule.API_PROTECTION_TYPE.valueOf(StringUtil.toUpperCase(apiProtection.getString("TYPE")));

            try {
               HttpAPIProtectionRule apiProtectionRule = HttpAPIProtectionRule.getInstance(agentProxy.getWAFApp(), type, apiProtection);
               appApiProtectionRules.put(apiProtectionRule.getName(), apiProtectionRule);
            } catch (RuleException e) {
               // getOriginal puts the unconverted record into the log so the failing rule can be
               // identified.
               LOGGER.log(Level.SEVERE, "Http API Protection Rule initialize failed with exception. API Protection Data: "+apiProtection.getOriginal(), e);
            }
         }
         return appApiProtectionRules;
      } catch (APIException e) {
         throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_INITIALIZATION_FAILED, e);
      }
   }

   protected Map<String, Template> toTemplate(Collection<DataFormat> templateDatas) throws WAFAgentException {
      // The record's TYPE selects which kind of Template is built, and templates are keyed by
      // template name. The first TemplateException aborts the load with
      // TEMPLATE_INITIALIZATION_FAILED.
      Map<String, Template> templates = new HashMap<>();
      for (DataFormat templateData : templateDatas){
         try{
            Template template = Template.getInstance(agentProxy.getWAFApp(), templateData.getString("TYPE"), templateData);
            templates.put(template.getTemplateName(), template);
         }
         catch (TemplateException e){
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.TEMPLATE_INITIALIZATION_FAILED, e);
         }
      }
      return templates;
   }

   protected Collection<WAFProtectionPolicy> toPolicyDataFormatCollection(Collection<DataFormat> policyDatas) throws RuleException, PolicyException {
      // Policies keep the order of the store's records. Exceptions are not caught here but
      // propagate to getPolicies, which turns them into POLICY_INITIALIZATION_FAILED.
      Collection<WAFProtectionPolicy> policies = new ArrayList<>();
      RuleEngineManager ruleEngineManager = WAFAgentRuleEngineManager.getInstance();
      for (DataFormat policyData : policyDatas){
         WAFProtectionPolicy policy = new WAFProtectionPolicy(ruleEngineManager, policyData);
         policies.add(policy);
      }
      return policies;
   }
   
   protected Map<String, WAFRoleFeatureOperation> toRoleFeatureOperations(DataFormatIterator rolesIterator){
      // Each role record contributes its FEATURE children as a map from feature NAME to a
      // feature-operation pair. For example, a role with features A→read and A→write keeps only
      // A→write, since put overwrites. Roles with the same NAME likewise keep the later one.
      Map<String, WAFRoleFeatureOperation> roleFeatureOperations = new HashMap<String, WAFRoleFeatureOperation>();
      while(rolesIterator.hasNext()) {
         DataFormat role = rolesIterator.next();
         String roleName = role.getString("NAME");
         Collection<DataFormat> features = role.getAllChildAsFormat("FEATURE");
         Map<String, WAFFeatureOperation> featureOperationMap = new HashMap<String, WAFFeatureOperation>();
         for(DataFormat feature : features) {
            String featureName = feature.getString("NAME");
            String operationName = feature.getString("OPERATION");
            WAFFeatureOperation featureOperation = new WAFFeatureOperation(featureName, operationName);
            featureOperationMap.put(featureName, featureOperation);
         }
         roleFeatureOperations.put(roleName, new WAFRoleFeatureOperation(roleName, featureOperationMap));
      }
      return roleFeatureOperations;
   }

   public void addAppConfiguration(WAFConfiguration configuration) throws WAFAgentException{
      //TODO : To be implemented
   }

   public void updateAppConfiguration(WAFConfiguration configuration) throws WAFAgentException{
      //TODO : To be implemented
   }

   public void removeAppConfiguration(WAFConfiguration configuration) throws WAFAgentException{
      //TODO : To be implemented
   }

   public void addPortalConfiguration(WAFConfiguration configuration) throws WAFAgentException{
      //TODO : To be implemented
   }

   public void updatePortalConfiguration(WAFConfiguration configuration) throws WAFAgentException{
      //TODO : To be implemented
   }

   public void removePortalConfiguration(WAFConfiguration configuration) throws WAFAgentException{
      //TODO : To be implemented
   }
   public void addAppRegex(WAFRegex appRegex) throws WAFAgentException {
      // The regex name is the key used both for the duplicate check and for the map.
      String name = appRegex.getName();
      // Starts from the regexes freshly converted from the store, not from the map the app
      // currently holds, then writes the result back through setAppRegex.
      Map<String, WAFRegex> appRegexes = getAppRegex();
      if (appRegexes == null) {
         appRegexes = new HashMap<>();
      } else if (appRegexes.containsKey(name)) {
         LOGGER.log(Level.SEVERE, "Cannot add regex configuration as already exist. Configuration Name: {0}", name);
         throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_REGEX_ADD_FAILED);
      }
      appRegexes.put(name, appRegex);
      this.app.setAppRegex(appRegexes);
   }

   public void updateAppRegex(WAFRegex appRegex) throws WAFAgentException {
      // Both a missing regex set and an unknown name fail with APP_REGEX_UPDATE_FAILED; only an
      // existing name is replaced.
      String name = appRegex.getName();
      Map<String, WAFRegex> appRegexes = getAppRegex();
      if (appRegexes == null) {
         LOGGER.log(Level.SEVERE, "Cannot update app regex as app regexs are not available. regex Name: {0}", name);
         throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_REGEX_UPDATE_FAILED);
      } else if (!appRegexes.containsKey(name)) {
         LOGGER.log(Level.SEVERE, "Cannot update app regex, as could not find app regex to be update. regex Name: {0}", name);
         throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_REGEX_UPDATE_FAILED);
      }
      appRegexes.put(name, appRegex);
      this.app.setAppRegex(appRegexes);
   }

   public void removeAppRegex(WAFRegex appRegex) throws WAFAgentException {
      // Needs an existing name in the store's regexes. Failures are reported with the
      // APP_REGEX_UPDATE_FAILED code, the same one updateAppRegex uses.
      String name = appRegex.getName();
      Map<String, WAFRegex> appRegexes = getAppRegex();
      if (appRegexes == null) {
         LOGGER.log(Level.SEVERE, "Cannot remove app regex as app regexs are not available. regex Name: {0}", name);
         throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_REGEX_UPDATE_FAILED);
      } else if (!appRegexes.containsKey(name)) {
         LOGGER.log(Level.SEVERE, "Cannot remove app regex, as could not find app regex to be removed. regex Name: {0}", name);
         throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_REGEX_UPDATE_FAILED);
      }
      appRegexes.remove(name);
      this.app.setAppRegex(appRegexes);
   }
 
   public void updateAppProtection(DataFormat data) throws WAFAgentException{
      // Starts from the protection rebuilt from the store, or a new empty one, and fills a single
      // slot chosen by type with the named rule from app.getAppOrDefaultAPIProtectionRule. For
      // example, type XSS_PROTECTION with name r1 sets rule r1 as the XSS protection. The cast
      // must match the slot, or a ClassCastException is thrown.
      AppProtection storedAppProtection = getAppProtection();
      if (storedAppProtection == null){
         storedAppProtection = new AppProtection();
      }
      // Unlike the upper-case NAME and TYPE keys read elsewhere in this class, this record is read
      // with lower-case keys.
      String type = data.getString("type"); //no i18n
      String name = data.getString("name"); //no i18n
      switch (type) {
         case "HSTS_PROTECTION":
            storedAppProtection.setHstsProtectionRule((HSTSAPIProtectionRule)app.getAppOrDefaultAPIProtectionRule(name));
            break;
         case "MATRIX_PARAM_PROTECTION":
            storedAppProtection.setMatrixParamProtectionRule((MatrixParamAPIProtectionRule)app.getAppOrDefaultAPIProtectionRule(name));
            break;
         case "METHOD_PROTECTION":
            storedAppProtection.setMethodProtectionRule((HttpMethodProtectionRule)app.getAppOrDefaultAPIProtectionRule(name));
            break;
         case "REMOTE_IP_PROTECTION":
            storedAppProtection.setRemoteIpProtectionRule((RemoteIPProtectionRule)app.getAppOrDefaultAPIProtectionRule(name));
            break;
         case "PATH_TRAVERSAL_PROTECTION":
            storedAppProtection.setPathTraversalProtection((PathTraversalProtection)app.getAppOrDefaultAPIProtectionRule(name));
            break;
         case "SQL_INJECTION_PROTECTION":
            storedAppProtection.setSQLInjectionProtection((HttpAPIAttackProtection)app.getAppOrDefaultAPIProtectionRule(name));
            break;
         case "SSRF_PROTECTION":
            storedAppProtection.setSSRFProtection((HttpAPIAttackProtection)app.getAppOrDefaultAPIProtectionRule(name));
            break;
         case "XSS_PROTECTION":
            storedAppProtection.setXSSProtection((HttpAPIAttackProtection)app.getAppOrDefaultAPIProtectionRule(name));
            break;
         case "OS_COMMAND_INJECTION_PROTECTION":
            storedAppProtection.setOSCommandInjectionProtection((HttpAPIAttackProtection)app.getAppOrDefaultAPIProtectionRule(name));
            break;
         case "CODE_INJECTION_PROTECTION":
            storedAppProtection.setCodeInjectionProtection((HttpAPIAttackProtection)app.getAppOrDefaultAPIProtectionRule(name));
            break;
         case "GEO_FENCE_PROTECTION":
            storedAppProtection.setGeoFenceProtection((GeoFenceProtectionRule) app.getAppOrDefaultAPIProtectionRule(name));
            break;
      }
      // The protection is written back even when type matched no case, in which case the app
      // receives the store's protection unchanged.
      app.setAppProtection(storedAppProtection);
   }
   
   public void addAppDefaultReqHeader(WAFAppHttpAPIRequestHeader appRequestHeader) throws WAFAgentException {
      // No duplicate check: put replaces any existing entry with the same name and pattern, so
      // adding works as an upsert.
      StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader> appDefaultReqHeaders = getDefaultReqHeaders();
      if (appDefaultReqHeaders == null) {
         appDefaultReqHeaders = new StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader>();
      }
      appDefaultReqHeaders.put(appRequestHeader.getName(), appRequestHeader.getNamePattern(), appRequestHeader);
      this.app.setDefaultRequestHeaders(appDefaultReqHeaders);
   }

   public void updateAppDefaultReqHeader(WAFAppHttpAPIRequestHeader appRequestHeader) throws WAFAgentException{
      // Always throws UNSUPPORTED_OPERATION; default headers can only be added or removed.
      throw new WAFAgentException(GeneralErrorCode.UNSUPPORTED_OPERATION);
   }

   public void removeAppDefaultReqHeader(WAFAppHttpAPIRequestHeader appRequestHeader) throws WAFAgentException {
      // Removal is by name only. The map comes from the store, and a header missing from it fails
      // with APP_DEFAULT_REQ_HEADER_REMOVE_FAILED.
      StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader> appDefaultReqHeaders = getDefaultReqHeaders();
      WAFAppHttpAPIRequestHeader removedAppRequestHeader = appDefaultReqHeaders.remove(appRequestHeader.getName());
      if (removedAppRequestHeader == null) {
         LOGGER.log(Level.SEVERE, "Cannot remove app default request header, as could not find app default request header to be removed. App Default Request Header Name: {0}", appRequestHeader.getName());
         throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_DEFAULT_REQ_HEADER_REMOVE_FAILED);
      }
      this.app.setDefaultRequestHeaders(appDefaultReqHeaders);
   }

   public void addAppDefaultParam(WAFAppHttpAPIParam appParam) throws WAFAgentException {
      // Same upsert behaviour as addAppDefaultReqHeader, starting from the store's params or an
      // empty map.
      StringOrPatternKeyMap<String, WAFAppHttpAPIParam> appDefaultParams = getDefaultParams();
      if (appDefaultParams == null) {
         appDefaultParams = new StringOrPatternKeyMap<String, WAFAppHttpAPIParam>();
      }
      appDefaultParams.put(appParam.getName(), appParam.getNamePattern(), appParam);
      this.app.setDefaultParams(appDefaultParams);
   }

   public void updateAppDefaultParam(WAFAppHttpAPIParam appParam) throws WAFAgentException{
      throw new WAFAgentException(GeneralErrorCode.UNSUPPORTED_OPERATION);
   }

   public void removeAppDefaultParam(WAFAppHttpAPIParam appParam) throws WAFAgentException {
      // Removes by name from the store's params; a name not found fails with
      // APP_DEFAULT_PARAM_REMOVE_FAILED.
      StringOrPatternKeyMap<String, WAFAppHttpAPIParam> appDefaultParams = getDefaultParams();
      WAFAppHttpAPIParam removedAppParam = appDefaultParams.remove(appParam.getName());
      if (removedAppParam == null) {
         LOGGER.log(Level.SEVERE, "Cannot remove app default param, as could not find app default param to be removed. App Default Param Name: {0}", appParam.getName());
         throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_DEFAULT_PARAM_REMOVE_FAILED);
      }
      this.app.setDefaultParams(appDefaultParams);
   }

   public void addAppDefaultCookie(WAFAppHttpAPICookie appCookie) throws WAFAgentException {
      // Same upsert behaviour as the header and param adders, applied to cookies.
      StringOrPatternKeyMap<String, WAFAppHttpAPICookie> appDefaultCookies = getDefaultCookies();
      if (appDefaultCookies == null) {
         appDefaultCookies = new StringOrPatternKeyMap<String, WAFAppHttpAPICookie>();
      }
      appDefaultCookies.put(appCookie.getName(), appCookie.getNamePattern(), appCookie);
      this.app.setDefaultCookies(appDefaultCookies);
   }

   public void updateAppDefaultCookie(WAFAppHttpAPICookie appCookie) throws WAFAgentException{
      throw new WAFAgentException(GeneralErrorCode.UNSUPPORTED_OPERATION);
   }

   public void removeAppDefaultCookie(WAFAppHttpAPICookie appCookie) throws WAFAgentException {
      // Removes by name from the store's cookies; a name not found fails with
      // APP_DEFAULT_COOKIE_REMOVE_FAILED.
      StringOrPatternKeyMap<String, WAFAppHttpAPICookie> appDefaultCookies = getDefaultCookies();
      WAFAppHttpAPICookie removedAppCookie = appDefaultCookies.remove(appCookie.getName());
      if (removedAppCookie == null) {
         LOGGER.log(Level.SEVERE, "Cannot remove app default cookie, as could not find app default cookie to be removed. App Default Cookie Name: {0}", appCookie.getName());
         throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_DEFAULT_COOKIE_REMOVE_FAILED);
      }
      this.app.setDefaultCookies(appDefaultCookies);
   }

   public void addAppApiProtection(DataFormat protectionRuleData) throws WAFAgentException {
      // The rule is built with the two-argument getInstance against the current app. Any build
      // failure is logged with the record's NAME and rethrown as APP_API_PROTECTION_ADD_FAILED
      // without its cause. A rule whose name already exists in the store's rules is rejected.
      HttpAPIProtectionRule apiProtectionRule = null;
      try {
         apiProtectionRule = HttpAPIProtectionRule.getInstance(this.getWAFApp(), protectionRuleData);
      }
      catch (RuleException | APIException | WAFAgentException e) {
         LOGGER.log(Level.SEVERE, "Cannot add app api protection : {0}, due to exception {1}" , new Object[]{protectionRuleData.getString("NAME"), e.getMessage()});
         throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_PROTECTION_ADD_FAILED);
      }
      String name = apiProtectionRule.getName();
      Map<String, HttpAPIProtectionRule> apiProtectionRules = getAPIProtectionRules();
      if (apiProtectionRules == null) {
         apiProtectionRules = new HashMap<String, HttpAPIProtectionRule>();
      } else if (apiProtectionRules.containsKey(name)) {
         LOGGER.log(Level.SEVERE, "Cannot add api protections as already exist. API Protection Name: {0}", name);
         throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_PROTECTION_ADD_FAILED);
      }
      apiProtectionRules.put(name, apiProtectionRule);
      this.app.setAPIProtectionRule(apiProtectionRules);
   }

   public void updateAppApiProtection(DataFormat protectionRuleData) throws WAFAgentException {
      // Works as an upsert: the rebuilt rule is put without checking that the name exists. The
      // app's API configuration and app protection are then rebuilt from the store and set, even
      // when that rebuild yields null.
      HttpAPIProtectionRule apiProtectionRule = null;
      try {
         apiProtectionRule = HttpAPIProtectionRule.getInstance(this.getWAFApp(), protectionRuleData);
      }
      catch (RuleException | APIException | WAFAgentException e) {
         LOGGER.log(Level.SEVERE, "Cannot update app api protection : {0}, due to exception {1}" , new Object[]{protectionRuleData.getString("NAME"), e.getMessage()});
         throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_PROTECTION_UPDATE_FAILED);
      }
      String name = apiProtectionRule.getName();
      Map<String, HttpAPIProtectionRule> apiProtectionRules = getAPIProtectionRules();
      if (apiProtectionRules == null) {
         apiProtectionRules = new HashMap<String, HttpAPIProtectionRule>();
      }
      apiProtectionRules.put(name, apiProtectionRule);
      this.app.setAPIProtectionRule(apiProtectionRules);
      this.app.setAppAPIConfiguration(getAppAPIConfiguration());
      this.app.setAppProtection(getAppProtection());
   }

   public void removeAppApiProtection(DataFormat protectionRuleData) throws WAFAgentException {
      // The rule is identified only by the record's NAME. A missing rule map and an unknown name
      // both fail with APP_API_PROTECTION_REMOVE_FAILED, logged as warnings.
      String name = protectionRuleData.getString("NAME");
      Map<String, HttpAPIProtectionRule> apiProtectionRules = getAPIProtectionRules();
      if (apiProtectionRules == null) {
         LOGGER.log(Level.WARNING, "Cannot remove app api protection, as could not find app api protection to be removed. api protection Name: {0}", name);
         throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_PROTECTION_REMOVE_FAILED);
      }
      HttpAPIProtectionRule removedAPIProtectionRule = apiProtectionRules.remove(name);
      if (removedAPIProtectionRule == null) {
         LOGGER.log(Level.WARNING, "Cannot remove app api protection, as could not find app api protection to be removed. api protection Name: {0}", name);
         throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_PROTECTION_REMOVE_FAILED);
      }
      // After the removal, the API configuration and app protection are reloaded from the store,
      // in the same way as in updateAppApiProtection.
      this.app.setAPIProtectionRule(apiProtectionRules);
      this.app.setAppAPIConfiguration(getAppAPIConfiguration());
      this.app.setAppProtection(getAppProtection());
   }

   public void addAppAPI(WAFAppAPI api) throws WAFAgentException {
      // Unlike the store-based mutators, this edits the app's live API configuration and creates a
      // new one bound to the proxy when the app has none. The configuration is set back on the app
      // only after the add succeeds.
      WAFAppAPIConfiguration appAPIConfiguration = this.app.getAppAPIConfiguration();
      if (appAPIConfiguration == null) {
         appAPIConfiguration = new WAFAppAPIConfiguration(this.agentProxy);
      }
      try {
         addAppAPI(appAPIConfiguration, api);
      } catch (APIException e) {
         throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_ADD_FAILED, e);
      }
      this.app.setAppAPIConfiguration(appAPIConfiguration);
   }

   public void updateAppAPI(WAFAppAPI api) throws WAFAgentException {
      // Works on the live configuration. The existing API is located within its protocol's
      // configuration via getAPI, and a missing configuration or a missing API fails with
      // APP_API_UPDATE_FAILED.
      WAFAppAPIConfiguration appAPIConfiguration = this.app.getAppAPIConfiguration();
      if (appAPIConfiguration == null) {
         LOGGER.log(Level.SEVERE, "Cannot update app api as app api are not available.");
         throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_UPDATE_FAILED);
      }
      WAFAppAPIConfiguration apiConfiguration = appAPIConfiguration.getInstance(this.agentProxy, api.getProtocol());
      try {
         WAFAppAPI existingAppAPI = apiConfiguration.getAPI(api);
         if (existingAppAPI == null) {
            LOGGER.log(Level.SEVERE, "Cannot update app api, as could not find app api to be updated.");
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_UPDATE_FAILED);
         }
         // If removeAPI succeeds but addAPI then throws, the old API is already gone from the
         // per-protocol configuration when APP_API_UPDATE_FAILED is raised.
         apiConfiguration.removeAPI(existingAppAPI);
         apiConfiguration.addAPI(api);
      } catch (APIException e) {
         throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_UPDATE_FAILED, e);
      }
      this.app.setAppAPIConfiguration(appAPIConfiguration);
   }

   public void removeAppAPI(WAFAppAPI api) throws WAFAgentException {
      // Requires both a live API configuration and a matching API in its protocol's configuration;
      // either missing fails with APP_API_REMOVE_FAILED before anything is changed.
      WAFAppAPIConfiguration appAPIConfiguration = this.app.getAppAPIConfiguration();
      if (appAPIConfiguration == null) {
         LOGGER.log(Level.SEVERE, "Cannot remove app api as app api are not available.");
         throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_REMOVE_FAILED);
      }
      WAFAppAPIConfiguration apiConfiguration = appAPIConfiguration.getInstance(this.agentProxy, api.getProtocol());
      WAFAppAPI existingAppAPI = apiConfiguration.getAPI(api);
      if (existingAppAPI == null) {
         LOGGER.log(Level.SEVERE, "Cannot remove app api, as could not find app api to be removed.");
         throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_REMOVE_FAILED);
      }
      apiConfiguration.removeAPI(existingAppAPI);
      this.app.setAppAPIConfiguration(appAPIConfiguration);
   }

   public void addPolicy(WAFProtectionPolicy policy) throws WAFAgentException{
      //TODO : To be implemented
   }

   public void updatePolicy(WAFProtectionPolicy policy) throws WAFAgentException{
      //TODO : To be implemented
   }

   public void removePolicy(WAFProtectionPolicy policy) throws WAFAgentException{
      //TODO : To be implemented
   }

   public void addPolicyRule(DataFormat ruleData) throws WAFAgentException{
      //TODO : To be implemented
   }

   public void updatePolicyRule(DataFormat ruleData) throws WAFAgentException{
      //TODO : To be implemented
   }

   public void removePolicyRule(DataFormat ruleData) throws WAFAgentException{
      //TODO : To be implemented
   }

   public void addProtectionPolicy(DataFormat policyData) throws WAFAgentException{
      //TODO : To be implemented
   }

   public void updateProtectionPolicy(DataFormat policyData) throws WAFAgentException{
      //TODO : To be implemented
   }

   public void removeProtectionPolicy(DataFormat policyData) throws WAFAgentException{
      //TODO : To be implemented
   }

   public void addProtectionPolicyRule(DataFormat ruleData) throws WAFAgentException{
      //TODO : To be implemented
   }

   public void updateProtectionPolicyRule(DataFormat ruleData) throws WAFAgentException{
      //TODO : To be implemented
   }

   public void removeProtectionPolicyRule(DataFormat ruleData) throws WAFAgentException{
      //TODO : To be implemented
   }

   public void addAppUserThreatActor(DataFormat userThreatActorData) throws WAFAgentException{
      //TODO : To be implemented
   }

   public void updateAppUserThreatActor(DataFormat userThreatActorData) throws WAFAgentException{
      //TODO : To be implemented
   }

   public void removeAppUserThreatActor(DataFormat userThreatActorData) throws WAFAgentException{
      //TODO : To be implemented
   }

   public void addPortalIPGroup(DataFormat data) throws WAFAgentException{
      //TODO : To be implemented
   }

   public void updatePortalIPGroup(DataFormat data) throws WAFAgentException{
      //TODO : To be implemented
   }

   public void removePortalIPGroup(DataFormat data) throws WAFAgentException{
      //TODO : To be implemented
   }

   public void addPortalIPConfig(DataFormat ipConfigData) throws WAFAgentException{
      //TODO : To be implemented
   }

   public void updatePortalIPConfig(DataFormat ipConfigData) throws WAFAgentException{
      //TODO : To be implemented
   }

   public void removePortalIPConfig(DataFormat ipConfigData) throws WAFAgentException{
      //TODO : To be implemented
   }

   public void addPortalUserThreatActor(DataFormat userThreatActorData) throws WAFAgentException{
      //TODO : To be implemented
   }

   public void updatePortalUserThreatActor(DataFormat userThreatActorData) throws WAFAgentException{
      //TODO : To be implemented
   }

   public void removePortalUserThreatActor(DataFormat userThreatActorData) throws WAFAgentException{
      //TODO : To be implemented
   }

   public void addPortalLocation(DataFormat userThreatActorData) throws WAFAgentException{
      //TODO : To be implemented
   }

   public void updatePortalLocation(DataFormat userThreatActorData) throws WAFAgentException{
      //TODO : To be implemented
   }

   public void removePortalLocation(DataFormat userThreatActorData) throws WAFAgentException{
      //TODO : To be implemented
   }
}
