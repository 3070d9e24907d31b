/*
 * Presents a local and a remote configuration manager to the agent as one WAFConfigurationManager.
 * preInitialize tries the remote manager first and records in a flag whether it came up, then
 * initializes the local one; every later call is routed by that flag. Read methods use one of
 * three rules: remote-or-local decided only by the flag, remote with a fallback to local when the
 * remote value is null, or a merge of both (configuration maps and policy collections). Mutators
 * are forwarded to the remote manager only when it is active, and mutator calls never reach the
 * local manager. Afterwards the inherited app or portal state is either rebuilt from the merged
 * getters, or the live app/portal objects are lent to the remote manager for the length of the
 * call.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.instrumentation.WAFJavaInstrumentation;
import com.zoho.waf.agent.ip.WAFIPGroup;
import com.zoho.waf.agent.location.WAFLocation;
import com.zoho.waf.agent.protection.policy.WAFProtectionPolicyStore;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.WAFAppAPIConfiguration;
import com.zoho.waf.api.auth.WAFRoleFeatureOperation;
import com.zoho.waf.api.http.WAFAppHttpAPICookie;
import com.zoho.waf.api.http.WAFAppHttpAPIParam;
import com.zoho.waf.api.http.WAFAppHttpAPIRequestHeader;
import com.zoho.waf.api.protection.HttpAPIProtectionRule;
import com.zoho.waf.core.rule.WAFProtectionPolicy;
import com.zoho.waf.core.template.Template;
import com.zoho.waf.util.StringOrPatternKeyMap;
import com.zoho.waf.util.format.DataFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Package-private, so instances are created and wired inside com.zoho.waf.agent; both delegate
 * managers are supplied ready-made, and this class never creates them.
 */
class WAFLocalRemoteConfigurationManager extends WAFConfigurationManager {

    private static final Logger LOGGER = Logger.getLogger(WAFLocalRemoteConfigurationManager.class.getName());

    /**
     * Used by read methods either as the base that remote data is laid over or as the fallback
     * when the remote side is inactive or returns null; getDefaultAppProtection reads from it
     * alone.
     */
    private final WAFLocalConfigurationManager localConfigurationManager;
    /**
     * Receives every forwarded mutation; it is consulted only while
     * isRemoteConfigManagerInitialized is true, except through the public getter below.
     */
    private final WAFRemoteConfigurationManager remoteConfigurationManager;
    /**
     * Starts false and is written only in preInitialize; it stays false when the remote
     * preInitialize throws, because the assignment never completes. Every remote read and write in
     * this class is gated on it.
     */
    private boolean isRemoteConfigManagerInitialized;

    /**
     * Only stores the two delegates; neither is initialized here, so getters return local-only
     * data until preInitialize has run and set the flag.
     */
    WAFLocalRemoteConfigurationManager (WAFAgentProxy agentProxy,WAFLocalConfigurationManager localConfigurationManager, WAFRemoteConfigurationManager remoteConfigurationManager) throws WAFAgentException {
        super(agentProxy);
        this.localConfigurationManager = localConfigurationManager;
        this.remoteConfigurationManager = remoteConfigurationManager;
    }


    /**
     * Returns the remote delegate whether or not it initialized, so callers must check
     * isRemoteConfigManagerInitialized themselves before relying on it.
     */
    public WAFRemoteConfigurationManager getRemoteConfigurationManager() {
        return remoteConfigurationManager;
    }

    boolean isRemoteConfigManagerInitialized() {
        return isRemoteConfigManagerInitialized;
    }

    /**
     * Initializes the remote manager before the local one. A WAFAgentException from the remote
     * side is logged as a warning and swallowed, so the agent can still start on local
     * configuration alone. The method's result is the local manager's result only; a remote
     * failure or a false remote result never makes pre-initialization fail, it just leaves the
     * flag false.
     */
    @Override
    protected boolean preInitialize() throws WAFAgentException {
        try {
            isRemoteConfigManagerInitialized = this.remoteConfigurationManager.preInitialize();
        } catch (WAFAgentException e) {
            LOGGER.log(Level.WARNING, "Remote configuration initialization failed. Exception: {0}", e.getMessage());
        }
        return this.localConfigurationManager.preInitialize();
    }


    /**
     * The remote postInitialize runs only when the remote pre-initialization succeeded, and it
     * runs before the local one; exceptions from either are not caught and propagate to the
     * caller, so a remote failure here stops the local post-initialization.
     */
    @Override
    protected void postInitialize() throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.postInitialize();
        }
        this.localConfigurationManager.postInitialize();
    }

    /**
     * Always reports false and touches neither delegate.
     */
    @Override
    public boolean reInitialize() throws WAFAgentException {
        return false;
    }

    /**
     * The base class handles the configurations first; the attack indicator list is set up
     * afterwards, and only when the remote manager is active.
     */
    @Override
    protected void initAppConfigurations(Map<String, WAFConfiguration> appConfigurations) throws WAFAgentException {
        super.initAppConfigurations(appConfigurations);

        if(isRemoteConfigManagerInitialized) {
            this.agentProxy.initAttackIndicatorList();
        }
    }

    /**
     * A null AppProtection does not reach the base implementation; the default path through
     * initDefaultAppProtection is taken instead.
     */
    @Override
    protected void initAppProtection(AppProtection appProtection) throws WAFAgentException {
        if(appProtection != null) {
            super.initAppProtection(appProtection);
        }else {
            initDefaultAppProtection();
        }
    }

    /**
     * Ignores the flag: the default app protection always comes from the local manager, even when
     * remote data is active.
     */
    @Override
    protected AppProtection getDefaultAppProtection() throws WAFAgentException {
        return this.localConfigurationManager.getDefaultAppProtection();
    }

    /**
     * Remote wins only when the flag is set and the remote portal is non-null; otherwise the local
     * portal is returned. The remote getter is called twice, once for the null check and once for
     * the result.
     */
    @Override
    protected WAFPortal getPortal() throws WAFAgentException {
        if(isRemoteConfigManagerInitialized && this.remoteConfigurationManager.getPortal() != null) {
            return this.remoteConfigurationManager.getPortal();
        }
        return this.localConfigurationManager.getPortal();
    }

    /**
     * Same rule as getPortal: remote app when active and non-null, local app otherwise, with the
     * remote getter called twice.
     */
    @Override
    protected WAFApp getApp() throws WAFAgentException {
        if(isRemoteConfigManagerInitialized && this.remoteConfigurationManager.getApp() != null) {
            return this.remoteConfigurationManager.getApp();
        }
        return this.localConfigurationManager.getApp();
    }

    /**
     * Same remote-first, non-null rule for the agent object.
     */
    @Override
    protected WAFAgent getAgent() throws WAFAgentException {
        if(isRemoteConfigManagerInitialized && this.remoteConfigurationManager.getAgent() != null) {
            return this.remoteConfigurationManager.getAgent();
        }
        return this.localConfigurationManager.getAgent();
    }

    /**
     * Merges rather than chooses: the local map is copied into a new HashMap and the remote map is
     * laid over it with putAll, so on a duplicate key the remote entry wins. Example: local {a=L1,
     * b=L2} and remote {b=R2, c=R3} give {a=L1, b=R2, c=R3}. The result is null only when local is
     * null and remote is inactive or null; any non-null result is a fresh map, so changing it does
     * not change either delegate's map.
     */
    @Override
    protected Map<String, WAFConfiguration> getAppConfigurations() throws WAFAgentException {

        Map<String, WAFConfiguration> appConfigurations = null;

        if(this.localConfigurationManager.getAppConfigurations() != null) {
            appConfigurations = new HashMap<>(this.localConfigurationManager.getAppConfigurations());
        }

        if(isRemoteConfigManagerInitialized && this.remoteConfigurationManager.getAppConfigurations() != null) {
            if(appConfigurations == null) {
                appConfigurations = new HashMap<>();
            }
            appConfigurations.putAll(this.remoteConfigurationManager.getAppConfigurations());
        }

        return appConfigurations;
    }

    /**
     * Same overlay as getAppConfigurations for portal-level configurations: local copied first,
     * remote entries replace local ones with equal keys, null only when neither side supplies a
     * map.
     */
    @Override
    protected Map<String, WAFConfiguration> getPortalConfigurations() throws WAFAgentException {

        Map<String, WAFConfiguration> portalConfigurations = null;

        if(this.localConfigurationManager.getPortalConfigurations() != null) {
            portalConfigurations = new HashMap<>(this.localConfigurationManager.getPortalConfigurations());
        }

        if(isRemoteConfigManagerInitialized && this.remoteConfigurationManager.getPortalConfigurations() != null) {
            if(portalConfigurations == null) {
                portalConfigurations = new HashMap<>();
            }
            portalConfigurations.putAll(this.remoteConfigurationManager.getPortalConfigurations());
        }

        return portalConfigurations;
    }


    /**
     * Strict switch on the flag: once the remote manager is active its result is returned even if
     * it is null, and the local regexes are not consulted. The same rule applies to the default
     * headers, params, cookies, policy stores, API protections, role operations, templates,
     * default policy and API configuration below.
     */
    @Override
    protected Map<String, WAFRegex> getAppRegex() throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            return this.remoteConfigurationManager.getAppRegex();
        }
        return this.localConfigurationManager.getAppRegex();
    }

    /**
     * Remote default request headers when active, local ones otherwise; no merging between the
     * two.
     */
    @Override
    protected StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader> getDefaultReqHeaders() throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            return this.remoteConfigurationManager.getDefaultReqHeaders();
        }
        return localConfigurationManager.getDefaultReqHeaders();
    }

    /**
     * Remote default params when active, local ones otherwise; a null remote result is passed
     * through as is.
     */
    @Override
    protected StringOrPatternKeyMap<String, WAFAppHttpAPIParam> getDefaultParams() throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            return this.remoteConfigurationManager.getDefaultParams();
        }
        return localConfigurationManager.getDefaultParams();
    }

    /**
     * Remote default cookies when active, local ones otherwise.
     */
    @Override
    protected StringOrPatternKeyMap<String, WAFAppHttpAPICookie> getDefaultCookies() throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            return this.remoteConfigurationManager.getDefaultCookies();
        }
        return localConfigurationManager.getDefaultCookies();
    }

    /**
     * The app-level policy store comes wholly from one side, chosen by the flag.
     */
    @Override
    protected WAFProtectionPolicyStore getAppProtectionPolicy() throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            return this.remoteConfigurationManager.getAppProtectionPolicy();
        }
        return localConfigurationManager.getAppProtectionPolicy();
    }

    /**
     * The API-level policy store comes wholly from one side, chosen by the flag.
     */
    @Override
    protected WAFProtectionPolicyStore getAPIProtectionPolicy() throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            return this.remoteConfigurationManager.getAPIProtectionPolicy();
        }
        return localConfigurationManager.getAPIProtectionPolicy();
    }

    /**
     * Default API protections are not merged; when the remote side is active, local entries are
     * invisible.
     */
    @Override
    protected Map<String, HttpAPIProtectionRule> getDefaultAPIProtections() throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            return this.remoteConfigurationManager.getDefaultAPIProtections();
        }
        return this.localConfigurationManager.getDefaultAPIProtections();
    }

    /**
     * API protection rules come from one side only, chosen by the flag.
     */
    @Override
    protected Map<String, HttpAPIProtectionRule> getAPIProtectionRules() throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            return this.remoteConfigurationManager.getAPIProtectionRules();
        }
        return this.localConfigurationManager.getAPIProtectionRules();
    }

    /**
     * Unlike the strict getters around it, this one falls back to the local AppProtection when the
     * active remote manager returns null, so a remote side without app protection still yields the
     * local one.
     */
    @Override
    protected AppProtection getAppProtection() throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            AppProtection appProtection = this.remoteConfigurationManager.getAppProtection();
            if(appProtection != null)
                return appProtection;
        }
        return this.localConfigurationManager.getAppProtection();
    }

    /**
     * Role feature operations come from the remote manager whenever it is active, even if it
     * returns null.
     */
    @Override
    protected Map<String, WAFRoleFeatureOperation> getRoleFeatureOperations() throws WAFAgentException {

        if(isRemoteConfigManagerInitialized) {
            return this.remoteConfigurationManager.getRoleFeatureOperations();
        }

        return this.localConfigurationManager.getRoleFeatureOperations();
    }

    /**
     * Templates come from one side only, chosen by the flag.
     */
    @Override
    protected Map<String, Template> getAppTemplates() throws WAFAgentException {

        if(isRemoteConfigManagerInitialized) {
            return this.remoteConfigurationManager.getAppTemplates();
        }

        return this.localConfigurationManager.getAppTemplates();
    }

    /**
     * The default protection policy comes from one side only, chosen by the flag.
     */
    @Override
    protected WAFProtectionPolicy getDefaultProtectionPolicy() throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            return this.remoteConfigurationManager.getDefaultProtectionPolicy();
        }
        return this.localConfigurationManager.getDefaultProtectionPolicy();
    }

    /**
     * The API configuration comes from one side only, chosen by the flag.
     */
    @Override
    protected WAFAppAPIConfiguration getAppAPIConfiguration() throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            return this.remoteConfigurationManager.getAppAPIConfiguration();
        }
        return this.localConfigurationManager.getAppAPIConfiguration();
    }

    /**
     * The change is stored only in the remote manager; with remote inactive nothing records it.
     * Either way the app's configuration is then rebuilt from the merged local-plus-remote map, so
     * this.app must already be set.
     */
    @Override
    public void addAppConfiguration(WAFConfiguration configuration) throws WAFAgentException {

        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.addAppConfiguration(configuration);
        }
        this.app.setConfiguration(this.getAppConfigurations());
    }

    /**
     * Same pattern as addAppConfiguration: remote update when active, then the merged app
     * configuration map replaces the app's current one.
     */
    @Override
    public void updateAppConfiguration(WAFConfiguration configuration) throws WAFAgentException {

        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.updateAppConfiguration(configuration);
        }
        this.app.setConfiguration(this.getAppConfigurations());
    }

    /**
     * After the remote removal, the merged map is rebuilt; a key the remote manager dropped still
     * appears if the local map holds the same key, now with the local value.
     */
    @Override
    public void removeAppConfiguration(WAFConfiguration configuration) throws WAFAgentException {

        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.removeAppConfiguration(configuration);
        }
        this.app.setConfiguration(this.getAppConfigurations());
    }

    /**
     * Remote add when active, then the portal's configuration is replaced by the merged portal
     * map; this.portal must be non-null.
     */
    @Override
    public void addPortalConfiguration(WAFConfiguration configuration) throws WAFAgentException {

        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.addPortalConfiguration(configuration);
        }
        this.portal.setConfiguration(this.getPortalConfigurations());
    }

    /**
     * Remote update when active, then the merged portal configuration is pushed to the portal.
     */
    @Override
    public void updatePortalConfiguration(WAFConfiguration configuration) throws WAFAgentException {

        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.updatePortalConfiguration(configuration);
        }
        this.portal.setConfiguration(this.getPortalConfigurations());
    }

    /**
     * Remote removal when active; the merged map is recomputed, so a local entry with the same key
     * reappears in its place.
     */
    @Override
    public void removePortalConfiguration(WAFConfiguration configuration) throws WAFAgentException {

        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.removePortalConfiguration(configuration);
        }
        this.portal.setConfiguration(this.getPortalConfigurations());
    }

    /**
     * Concatenates instead of overlaying: local policies first, then remote ones, in a new
     * ArrayList with no de-duplication. Example: local [p1, p2] and remote [p3] give [p1, p2, p3];
     * an equal policy on both sides appears twice. The result is null only when local is null and
     * remote is inactive or null.
     */
    @Override
    protected Collection<WAFProtectionPolicy> getPolicies() throws WAFAgentException {

        Collection<WAFProtectionPolicy> policies = null;

        if(this.localConfigurationManager.getPolicies() != null) {
            policies = new ArrayList<>(this.localConfigurationManager.getPolicies());
        }

        if(isRemoteConfigManagerInitialized && this.remoteConfigurationManager.getPolicies() != null) {
            if(policies == null) {
                policies = new ArrayList<>();
            }
            policies.addAll(this.remoteConfigurationManager.getPolicies());
        }
        return policies;
    }

    /**
     * Instrumentation configs have no local source; with the remote manager inactive the result is
     * null, so callers must handle null.
     */
    @Override
    protected Collection<WAFJavaInstrumentation> getInstrumentationConfigs() throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            return this.remoteConfigurationManager.getInstrumentationConfigs();
        }
        return null;
    }



    /**
     * Forwards to the remote manager when active, then resets the app's policies to the
     * concatenated local-plus-remote collection from getPolicies.
     */
    @Override
    public void addPolicy(WAFProtectionPolicy policy) throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.addPolicy(policy);
        }
        this.app.setPolicies(this.getPolicies());
    }

    /**
     * Remote update when active, then the app's policies are rebuilt from getPolicies.
     */
    @Override
    public void updatePolicy(WAFProtectionPolicy policy) throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.updatePolicy(policy);
        }
        this.app.setPolicies(this.getPolicies());
    }

    /**
     * After the remote removal, local policies are still part of the rebuilt collection, so a
     * policy held locally stays in effect.
     */
    @Override
    public void removePolicy(WAFProtectionPolicy policy) throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.removePolicy(policy);
        }
        this.app.setPolicies(this.getPolicies());
    }

    /**
     * Rule changes go to the remote manager; the app then receives the whole recomputed policy
     * collection, not just the changed rule.
     */
    @Override
    public void addPolicyRule(DataFormat ruleData) throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.addPolicyRule(ruleData);
        }
        this.app.setPolicies(this.getPolicies());
    }

    /**
     * Remote rule update when active, then the app's policies are rebuilt from both sides.
     */
    @Override
    public void updatePolicyRule(DataFormat ruleData) throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.updatePolicyRule(ruleData);
        }
        this.app.setPolicies(this.getPolicies());
    }

    /**
     * Remote rule removal when active, then the app's policies are rebuilt from both sides.
     */
    @Override
    public void removePolicyRule(DataFormat ruleData) throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.removePolicyRule(ruleData);
        }
        this.app.setPolicies(this.getPolicies());
    }

    /**
     * Lends this manager's portal and app to the remote manager for the duration of the call and
     * clears them afterwards, so the remote side works on the live objects without keeping
     * references. Unlike addPolicy, nothing here refreshes this.app or this.portal afterwards, and
     * with the remote side inactive the call does nothing.
     */
    @Override
    public void addProtectionPolicy(DataFormat policyData) throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.portal = this.portal;
            this.remoteConfigurationManager.app = this.app;
            this.remoteConfigurationManager.addProtectionPolicy(policyData);
            this.remoteConfigurationManager.app = null;
            this.remoteConfigurationManager.portal = null;
        }
    }

    /**
     * Same lend-call-clear sequence around the remote updateProtectionPolicy.
     */
    @Override
    public void updateProtectionPolicy(DataFormat policyData) throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.portal = this.portal;
            this.remoteConfigurationManager.app = this.app;
            this.remoteConfigurationManager.updateProtectionPolicy(policyData);
            this.remoteConfigurationManager.app = null;
            this.remoteConfigurationManager.portal = null;
        }
    }

    /**
     * Same lend-call-clear sequence around the remote removeProtectionPolicy.
     */
    @Override
    public void removeProtectionPolicy(DataFormat policyData) throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.portal = this.portal;
            this.remoteConfigurationManager.app = this.app;
            this.remoteConfigurationManager.removeProtectionPolicy(policyData);
            this.remoteConfigurationManager.app = null;
            this.remoteConfigurationManager.portal = null;
        }
    }

    /**
     * Rule-level variant: portal and app are lent for the remote call and then reset to null.
     */
    @Override
    public void addProtectionPolicyRule(DataFormat ruleData) throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.portal = this.portal;
            this.remoteConfigurationManager.app = this.app;
            this.remoteConfigurationManager.addProtectionPolicyRule(ruleData);
            this.remoteConfigurationManager.app = null;
            this.remoteConfigurationManager.portal = null;
        }
    }

    /**
     * Portal and app are lent for the remote rule update and reset to null after it returns.
     */
    @Override
    public void updateProtectionPolicyRule(DataFormat ruleData) throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.portal = this.portal;
            this.remoteConfigurationManager.app = this.app;
            this.remoteConfigurationManager.updateProtectionPolicyRule(ruleData);
            this.remoteConfigurationManager.app = null;
            this.remoteConfigurationManager.portal = null;
        }
    }

    /**
     * Portal and app are lent for the remote rule removal and reset to null after it returns.
     */
    @Override
    public void removeProtectionPolicyRule(DataFormat ruleData) throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.portal = this.portal;
            this.remoteConfigurationManager.app = this.app;
            this.remoteConfigurationManager.removeProtectionPolicyRule(ruleData);
            this.remoteConfigurationManager.app = null;
            this.remoteConfigurationManager.portal = null;
        }
    }

    /**
     * Only the app is lent here; the remote manager's portal field is neither set nor cleared.
     */
    @Override
    public void addAppApiProtection(DataFormat apiProtectionRuleData) throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.app = this.app;
            this.remoteConfigurationManager.addAppApiProtection(apiProtectionRuleData);
            this.remoteConfigurationManager.app= null;
        }
    }

    /**
     * App lent for the remote update, then cleared; no-op when the remote side is inactive.
     */
    @Override
    public void updateAppApiProtection(DataFormat apiProtectionRuleData) throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.app = this.app;
            this.remoteConfigurationManager.updateAppApiProtection(apiProtectionRuleData);
            this.remoteConfigurationManager.app= null;
        }
    }

    /**
     * App lent for the remote removal, then cleared.
     */
    @Override
    public void removeAppApiProtection(DataFormat apiProtectionRuleData) throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.app = this.app;
            this.remoteConfigurationManager.removeAppApiProtection(apiProtectionRuleData);
            this.remoteConfigurationManager.app= null;
        }
    }

    /**
     * App-protection change handled entirely by the remote manager with the lent app; the local
     * AppProtection is not touched.
     */
    @Override
    public void updateAppProtection(DataFormat data) throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.app = this.app;
            this.remoteConfigurationManager.updateAppProtection(data);
            this.remoteConfigurationManager.app= null;
        }
    }

    /**
     * API additions exist only in the remote manager; the app is lent for the call and cleared
     * after it.
     */
    @Override
    public void addAppAPI(WAFAppAPI api) throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.app = this.app;
            this.remoteConfigurationManager.addAppAPI(api);
            this.remoteConfigurationManager.app = null;
        }
    }

    /**
     * App lent for the remote API update, then cleared.
     */
    @Override
    public void updateAppAPI(WAFAppAPI api) throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.app = this.app;
            this.remoteConfigurationManager.updateAppAPI(api);
            this.remoteConfigurationManager.app = null;
        }
    }

    /**
     * App lent for the remote API removal, then cleared.
     */
    @Override
    public void removeAppAPI(WAFAppAPI api) throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.app = this.app;
            this.remoteConfigurationManager.removeAppAPI(api);
            this.remoteConfigurationManager.app = null;
        }
    }

    /**
     * Default request headers change only on the remote side; with the remote side inactive, the
     * header is not recorded.
     */
    @Override
    public void addAppDefaultReqHeader(WAFAppHttpAPIRequestHeader appRequestHeader) throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.app = this.app;
            this.remoteConfigurationManager.addAppDefaultReqHeader(appRequestHeader);
            this.remoteConfigurationManager.app = null;
        }
    }

    /**
     * App lent for the remote header removal, then cleared.
     */
    @Override
    public void removeAppDefaultReqHeader(WAFAppHttpAPIRequestHeader appRequestHeader) throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.app = this.app;
            this.remoteConfigurationManager.removeAppDefaultReqHeader(appRequestHeader);
            this.remoteConfigurationManager.app = null;
        }
    }

    /**
     * App lent for the remote param addition, then cleared.
     */
    @Override
    public void addAppDefaultParam(WAFAppHttpAPIParam appParam) throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.app = this.app;
            this.remoteConfigurationManager.addAppDefaultParam(appParam);
            this.remoteConfigurationManager.app = null;
        }
    }

    /**
     * App lent for the remote param removal, then cleared.
     */
    @Override
    public void removeAppDefaultParam(WAFAppHttpAPIParam appParam) throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.app = this.app;
            this.remoteConfigurationManager.removeAppDefaultParam(appParam);
            this.remoteConfigurationManager.app = null;
        }
    }

    /**
     * App lent for the remote cookie addition, then cleared.
     */
    @Override
    public void addAppDefaultCookie(WAFAppHttpAPICookie appCookie) throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.app = this.app;
            this.remoteConfigurationManager.addAppDefaultCookie(appCookie);
            this.remoteConfigurationManager.app = null;
        }
    }

    /**
     * App lent for the remote cookie removal, then cleared.
     */
    @Override
    public void removeAppDefaultCookie(WAFAppHttpAPICookie appCookie) throws WAFAgentException {
        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.app = this.app;
            this.remoteConfigurationManager.removeAppDefaultCookie(appCookie);
            this.remoteConfigurationManager.app = null;
        }
    }

    /**
     * After the remote change, the IP group map is fetched again (remote first, local fallback),
     * installed on the portal, and then handed to updateAllPortalIPGroupReference.
     */
    @Override
    public void addPortalIPGroup(DataFormat data) throws WAFAgentException {

        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.addPortalIPGroup(data);
        }
        Map<Long, WAFIPGroup> portalIPGroup = getPortalIPGroup();
        this.portal.setPortalIPGroupMap(portalIPGroup);
        this.updateAllPortalIPGroupReference(portalIPGroup);

    }

    /**
     * Remote update when active, then the recomputed IP group map is installed on the portal and
     * passed to updateAllPortalIPGroupReference.
     */
    @Override
    public void updatePortalIPGroup(DataFormat data) throws WAFAgentException {

        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.updatePortalIPGroup(data);
        }
        Map<Long, WAFIPGroup> portalIPGroup = getPortalIPGroup();
        this.portal.setPortalIPGroupMap(portalIPGroup);
        this.updateAllPortalIPGroupReference(portalIPGroup);
    }

    /**
     * Remote removal when active; if the remote manager then reports no map at all, the portal
     * falls back to the local IP groups.
     */
    @Override
    public void removePortalIPGroup(DataFormat data) throws WAFAgentException {

        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.removePortalIPGroup(data);
        }
        Map<Long, WAFIPGroup> portalIPGroup = getPortalIPGroup();
        this.portal.setPortalIPGroupMap(portalIPGroup);
        this.updateAllPortalIPGroupReference(portalIPGroup);

    }

    /**
     * IP config changes are stored per group, so the whole group map is reloaded and reinstalled
     * rather than patched.
     */
    @Override
    public void addPortalIPConfig(DataFormat ipConfigData) throws WAFAgentException {

        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.addPortalIPConfig(ipConfigData);
        }
        Map<Long, WAFIPGroup> portalIPGroup = getPortalIPGroup();
        this.portal.setPortalIPGroupMap(portalIPGroup);
        this.updateAllPortalIPGroupReference(portalIPGroup);

    }

    /**
     * Remote removal of the IP config, then the same full reload of the portal's group map.
     */
    @Override
    public void removePortalIPConfig(DataFormat ipConfigData) throws WAFAgentException {

        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.removePortalIPConfig(ipConfigData);
        }
        Map<Long, WAFIPGroup> portalIPGroup = getPortalIPGroup();
        this.portal.setPortalIPGroupMap(portalIPGroup);
        this.updateAllPortalIPGroupReference(portalIPGroup);

    }

    private void updateAllPortalIPGroupReference(Map<Long, WAFIPGroup> portalIPGroup) throws WAFAgentException {
    }

    /**
     * Remote-first with a null fallback: an empty but non-null remote map still wins over the
     * local one, while null from the remote side or an inactive remote side yields the local map.
     * Nothing is merged.
     */
    @Override
    protected Map<Long, WAFIPGroup> getPortalIPGroup() throws WAFAgentException{

        Map<Long, WAFIPGroup> portalIPGroup = null;

        if(isRemoteConfigManagerInitialized) {
            portalIPGroup = this.remoteConfigurationManager.getPortalIPGroup();
        }

        if(portalIPGroup == null) {
            portalIPGroup = this.localConfigurationManager.getPortalIPGroup();
        }

        return portalIPGroup;

    }

    /**
     * Forwards to the remote manager when active, then replaces the app's threat-actor map with
     * the one from getAppUserThreatActor.
     */
    @Override
    public void addAppUserThreatActor(DataFormat userThreatActorData) throws WAFAgentException {

        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.addAppUserThreatActor(userThreatActorData);
        }
        this.app.setAppUserThreatActorMap(this.getAppUserThreatActor());
    }

    /**
     * Remote update when active, then the app's threat-actor map is replaced.
     */
    @Override
    public void updateAppUserThreatActor(DataFormat userThreatActorData) throws WAFAgentException {

        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.updateAppUserThreatActor(userThreatActorData);
        }
        this.app.setAppUserThreatActorMap(this.getAppUserThreatActor());
    }

    /**
     * Remote removal when active, then the app's threat-actor map is replaced, possibly by the
     * local map if the remote side now returns null.
     */
    @Override
    public void removeAppUserThreatActor(DataFormat userThreatActorData) throws WAFAgentException {

        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.removeAppUserThreatActor(userThreatActorData);
        }
        this.app.setAppUserThreatActorMap(this.getAppUserThreatActor());

    }

    /**
     * Same remote-then-local-if-null rule as getPortalIPGroup; the two sides' threat actors are
     * never combined.
     */
    @Override
    protected WAFUserThreatActorMap getAppUserThreatActor() throws WAFAgentException {

        WAFUserThreatActorMap userThreatActorMap = null;

        if(isRemoteConfigManagerInitialized) {
            userThreatActorMap = this.remoteConfigurationManager.getAppUserThreatActor();
        }

        if(userThreatActorMap == null) {
            userThreatActorMap = this.localConfigurationManager.getAppUserThreatActor();
        }

        return userThreatActorMap;
    }


    /**
     * Portal-level twin of addAppUserThreatActor: remote add, then the portal receives the
     * recomputed map.
     */
    @Override
    public void addPortalUserThreatActor(DataFormat userThreatActorData) throws WAFAgentException {

        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.addPortalUserThreatActor(userThreatActorData);
        }
        this.portal.setPortalUserThreatActorMap(this.getPortalUserThreatActor());
    }

    /**
     * Remote update when active, then the portal's threat-actor map is replaced.
     */
    @Override
    public void updatePortalUserThreatActor(DataFormat userThreatActorData) throws WAFAgentException {

        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.updatePortalUserThreatActor(userThreatActorData);
        }
        this.portal.setPortalUserThreatActorMap(this.getPortalUserThreatActor());
    }

    /**
     * Remote removal when active, then the portal's threat-actor map is replaced.
     */
    @Override
    public void removePortalUserThreatActor(DataFormat userThreatActorData) throws WAFAgentException {

        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.removePortalUserThreatActor(userThreatActorData);
        }
        this.portal.setPortalUserThreatActorMap(this.getPortalUserThreatActor());
    }

    /**
     * Remote map when active and non-null, local map otherwise.
     */
    @Override
    protected WAFUserThreatActorMap getPortalUserThreatActor() throws WAFAgentException {

        WAFUserThreatActorMap userThreatActorMap = null;

        if(isRemoteConfigManagerInitialized) {
            userThreatActorMap = this.remoteConfigurationManager.getPortalUserThreatActor();
        }

        if(userThreatActorMap == null) {
            userThreatActorMap = this.localConfigurationManager.getPortalUserThreatActor();
        }

        return userThreatActorMap;
    }


    /**
     * Forwards the data to the remote manager's addPortalLocation, then installs the recomputed
     * location map on the portal.
     */
    @Override
    public void addPortalLocation(DataFormat userThreatActorData) throws WAFAgentException {

        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.addPortalLocation(userThreatActorData);
        }
        this.portal.setPortalLocation(this.getPortalLocation());
    }

    /**
     * Remote update when active, then the portal's locations are replaced by getPortalLocation's
     * result.
     */
    @Override
    public void updatePortalLocation(DataFormat userThreatActorData) throws WAFAgentException {

        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.updatePortalLocation(userThreatActorData);
        }
        this.portal.setPortalLocation(this.getPortalLocation());
    }

    /**
     * Remote removal when active, then the portal's locations are replaced.
     */
    @Override
    public void removePortalLocation(DataFormat userThreatActorData) throws WAFAgentException {

        if(isRemoteConfigManagerInitialized) {
            this.remoteConfigurationManager.removePortalLocation(userThreatActorData);
        }
        this.portal.setPortalLocation(this.getPortalLocation());
    }

    /**
     * Locations follow the same remote-first rule with a local fallback only on null; an empty
     * remote map hides the local locations.
     */
    @Override
    protected Map<String, WAFLocation> getPortalLocation() throws WAFAgentException {

        Map<String, WAFLocation> locationMap = null;

        if(isRemoteConfigManagerInitialized) {
            locationMap = this.remoteConfigurationManager.getPortalLocation();
        }

        if(locationMap == null) {
            locationMap = this.localConfigurationManager.getPortalLocation();
        }

        return locationMap;
    }
}
