/*
 * Holds one application's WAF settings and serves lookups on them. It is built from a DataFormat
 * carrying only the auto id and name, or from a name alone. Package-level setters then fill the
 * sections: traffic policies, API configuration, default params, headers and cookies, regexes,
 * templates, protection rules, the user threat actor map and the two protection policy stores.
 * Lookup methods return null while their backing section is unset, and getData writes each section
 * back out only when it is set. setPolicies, setAppAPIConfiguration and setInstrumentationConfig
 * synchronize on the app instance.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.instrumentation.WAFJavaInstrumentation;
import com.zoho.waf.agent.protection.policy.WAFProtectionPolicyStore;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.WAFAppAPIConfiguration;
import com.zoho.waf.api.auth.WAFRoleFeatureOperation;
import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.api.http.WAFAppHttpAPIConfiguration;
import com.zoho.waf.api.http.WAFAppHttpAPICookie;
import com.zoho.waf.api.http.WAFAppHttpAPIParam;
import com.zoho.waf.api.http.WAFAppHttpAPIRequestHeader;
import com.zoho.waf.api.protection.HttpAPIProtectionRule;
import com.zoho.waf.api.type.APIDefinition;
import com.zoho.waf.core.rule.WAFProtectionPolicy;
import com.zoho.waf.core.template.Template;
import com.zoho.waf.util.StringOrPatternKeyMap;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class WAFApp
{
	private static final Logger LOGGER = Logger.getLogger(WAFApp.class.getName());
	
	/**
	 * Keys for the auto id and name, read by the DataFormat constructor and written back by
	 * getData.
	 */
	private static final String APP_AUTO_ID = "APP_AUTO_ID";
	
	private static final String NAME = "NAME";
	
	/**
	 * Public key names for the sections of the app's data; getData uses CONFIGURATION,
	 * APP_PROTECTION, REGEX, the three DEFAULT_ keys, TEMPLATE, APP_USER_THREAT_ACTOR and the two
	 * protection policy keys.
	 */
	public static final String CONFIGURATION = "CONFIGURATION";
	public static final String APP_PROTECTION = "APP_PROTECTION";
	
	public static final String REGEX = "REGEX";
	
	public static final String DEFAULT_REQ_HEADER = "DEFAULT_REQ_HEADER";
	public static final String DEFAULT_PARAM = "DEFAULT_PARAM";
	public static final String DEFAULT_COOKIE = "DEFAULT_COOKIE";
	public static final String API_PROTECTION = "API_PROTECTION";
	public static final String DEFAULT_PROTECTION = "DEFAULT_PROTECTION";
	public static final String ROLE = "ROLE";
	public static final String API = "APP_HTTP_API";
	public static final String POLICY = "POLICY";
	public static final String JAVA_INSTRUMENATION_CONFIG = "JAVA_INSTRUMENATION_CONFIG";
	
	public static final String TEMPLATE = "TEMPLATE";
	public static final String APP_IP_THREAT_ACTOR = "APP_IP_THREAT_ACTOR";
	public static final String APP_USER_THREAT_ACTOR = "APP_USER_THREAT_ACTOR";
	public static final String APP_WHITELIST_IP = "APP_WHITELIST_IP";
	public static final String APP_IP_GROUP = "APP_IP_GROUP";
	
	public static final String APP_PROTECTION_POLICY = "APP_PROTECTION_POLICY";
	public static final String API_PROTECTION_POLICY = "API_PROTECTION_POLICY";

	/**
	 * Holds -1 when the app was built from a name alone, and getData then leaves the id out.
	 */
	private final long appAutoId;
	private final String name;

	/**
	 * policies keeps every policy passed to setPolicies, disabled ones included. The two direction
	 * lists hold only enabled policies plus the default policy, and each stays null until its
	 * first policy is added.
	 */
	private Collection<WAFProtectionPolicy> policies;
	private Collection<WAFProtectionPolicy> ingressPolicies;
	private Collection<WAFProtectionPolicy> egressPolicies;
	/**
	 * Fallback rules used by getAppOrDefaultAPIProtectionRule when the app-level map has no entry
	 * for a name.
	 */
	private Map<String,HttpAPIProtectionRule> defaultAPIProtectionRules;
	private Map<String,HttpAPIProtectionRule> apiProtectionRules;
	
	private WAFAppAPIConfiguration appAPIConfiguration;
	/**
	 * Cached when default request headers are set, so the content-length rule needs no map lookup
	 * per request.
	 */
	private WAFAppHttpAPIRequestHeader defaultContentLengthHeader;
	
	private Map<String,WAFConfiguration> appConfiguration; 
	private Collection<WAFJavaInstrumentation> javaInstrumentationConfigs;
	private Map<String,WAFRegex> appRegex; 

	private StringOrPatternKeyMap<String,WAFAppHttpAPIParam> defaultParams;
	private StringOrPatternKeyMap<String,WAFAppHttpAPIRequestHeader> defaultReqHeaders;
	private StringOrPatternKeyMap<String,WAFAppHttpAPICookie> defaultCookies;
	private Map<String,WAFRoleFeatureOperation> roleFeatureOperations;
	
	private Map<String,Template> templates;
	
	private AppProtection appProtection;
	private WAFProtectionPolicy defaultProtectionPolicy;
	
	private WAFPortal portal;
	private WAFUserThreatActorMap userThreatActorMap;
	
	/**
	 * The app store is queried by policy type only, and the API store by policy type and API id.
	 */
	private WAFProtectionPolicyStore appProtectionPolicies;
	private WAFProtectionPolicyStore apiProtectionPolicies;

	public WAFApp(DataFormat data)
	{
		this(WAFCommonUtil.toLong(data.get(APP_AUTO_ID)),data.getString(NAME));
	}
	
	WAFApp(long appAutoId,String name)
	{
		this.appAutoId = appAutoId;
		this.name = name;
	}
	
	WAFApp(String name) {
		// -1 marks "no auto id"; getData checks for it.
		this(-1,name);
	}
	
	/**
	 * Stores the default policy and also appends it to the ingress or egress list, whether or not
	 * it is enabled. setPolicies resets both lists to null, so it must run before this method;
	 * otherwise the default policy drops out of the direction lists.
	 */
	void setDefaultProtectionPolicy(WAFProtectionPolicy defaultProtectionPolicy) 
	{
		this.defaultProtectionPolicy = defaultProtectionPolicy;
		addPolicy(defaultProtectionPolicy);
	}
	
	void setAppProtectionPolicy(WAFProtectionPolicyStore protectionPolicies)
	{
		this.appProtectionPolicies = protectionPolicies;
	}
	
	void setAPIProtectionPolicy(WAFProtectionPolicyStore protectionPolicies)
	{
		this.apiProtectionPolicies = protectionPolicies;
	}
	
	/**
	 * Rebuilds the direction lists from scratch. For example, a disabled ingress policy, an
	 * enabled ingress policy and an enabled egress policy leave one entry in each list. A
	 * direction with no enabled policy stays null.
	 */
	synchronized void setPolicies(Collection<WAFProtectionPolicy> policies) 
	{
		this.policies = policies;
		this.ingressPolicies = null;
		this.egressPolicies = null;
		for(WAFProtectionPolicy wafPolicy : policies)
		{
			if(!wafPolicy.isEnabled()) 
			{
				continue;
			}
			addPolicy(wafPolicy);
		}
	}
	
	/**
	 * Creates each list on first use. A policy whose traffic type is neither INGRESS nor EGRESS is
	 * added to neither list.
	 */
	private void addPolicy(WAFProtectionPolicy wafPolicy) 
	{
		if(wafPolicy.getTrafficType() == WAFProtectionPolicy.TRAFFIC.INGRESS)
		{
			if(ingressPolicies == null) 
			{
				ingressPolicies = new ArrayList<WAFProtectionPolicy>();
			}
			ingressPolicies.add(wafPolicy);
		}
		else if(wafPolicy.getTrafficType() == WAFProtectionPolicy.TRAFFIC.EGRESS)
		{
			if(egressPolicies == null) 
			{
				egressPolicies = new ArrayList<WAFProtectionPolicy>();
			}
			egressPolicies.add(wafPolicy);
		}
	}

	public long getAppAutoId() {
		return appAutoId;
	}

	public String getName() 
	{
		return name;
	}
	
	/**
	 * True only when the name is exactly "WAF"; the comparison is case-sensitive.
	 */
	public boolean isStandalone() 
	{
		return "WAF".equals(getName());
	}

	/**
	 * Returns null, not an empty collection, when no enabled ingress policy has been added, so
	 * callers must check for null.
	 */
	public Collection<WAFProtectionPolicy> getIngressPolicies() 
	{
		return ingressPolicies;
	}

	public Collection<WAFProtectionPolicy> getEgressPolicies() 
	{
		return egressPolicies;
	}
	
	WAFProtectionPolicy getDefaultProtectionPolicy() 
	{
		return defaultProtectionPolicy;
	}

	Collection<WAFProtectionPolicy> getPolicies() 
	{
		return policies;
	}

	public WAFConfiguration getConfiguration(String configName) 
	{
		// Null both when no configurations are set and when the name is not among them.
		return appConfiguration != null? appConfiguration.get(configName): null;
	}
	
	void setConfiguration(Map<String,WAFConfiguration> configurations) 
	{
		appConfiguration = configurations;
	}
	
	Map<String,WAFConfiguration> getConfiguration() 
	{
		return appConfiguration;
	}

	public WAFAppAPIConfiguration getAppAPIConfiguration() 
	{
		return appAPIConfiguration;
	}

	/**
	 * The previous configuration is read through the getter before the field is replaced. When a
	 * previous configuration exists, the new one must be non-null, because its protocol
	 * configuration is dereferenced.
	 */
	synchronized void setAppAPIConfiguration(WAFAppAPIConfiguration appAPIConfiguration) 
{
		// carry the resource accesses of the previous HTTP APIs over to the matching APIs of the new configuration
		
		if(getAppAPIConfiguration() != null) 
		{
			WAFAppAPIConfiguration oldApiConfiguration = getAppAPIConfiguration();
			for( Map.Entry<String, WAFAppAPIConfiguration> oldConfigEntry : oldApiConfiguration.getProtocolConfiguration().entrySet())
			{
				// valueOf throws IllegalArgumentException for a key that names no PROTOCOL
				// constant. Only HTTP entries get their resource accesses carried over.
				APIDefinition.PROTOCOL protocol = APIDefinition.PROTOCOL.valueOf(oldConfigEntry.getKey());
				if(protocol == APIDefinition.PROTOCOL.HTTP) 
				{
					WAFAppAPIConfiguration oldConfig = oldConfigEntry.getValue();
					// If the new configuration has no HTTP section, nothing can be carried over
					// for this entry.
					WAFAppHttpAPIConfiguration httpConfig = (WAFAppHttpAPIConfiguration)appAPIConfiguration.getProtocolConfiguration(protocol);
					if(httpConfig == null) 
					{
						continue;
					}
					for(WAFAppAPI oldAppAPI : oldConfig.getConfigurations()) 
					{
						// APIs that have no match in the new configuration are skipped, so their
						// recorded accesses are dropped.
						WAFAppAPI appAPI = httpConfig.getAPI((WAFAppHttpAPI)oldAppAPI);
						if(appAPI == null) 
						{
							continue;
						}
						// Only the DB, disk file and app API resource access sets are copied. All
						// other state of the new API is kept as loaded.
						appAPI.setDBResourceAccesses(oldAppAPI.getDBResourceAccesses());
						appAPI.setDiskFileResourceAccesses(oldAppAPI.getDiskFileResourceAccesses());
						appAPI.setAppAPIResourceAccesses(oldAppAPI.getAppAPIResourceAccesses());
					}
				}
			}
		}
		
		this.appAPIConfiguration = appAPIConfiguration;
	}

	synchronized void setInstrumentationConfig(Collection<WAFJavaInstrumentation> javaInstrumentations) 
	{
		this.javaInstrumentationConfigs = javaInstrumentations;
	}

	public Collection<WAFJavaInstrumentation> getJavaInstrumentationConfigs() 
	{
		return javaInstrumentationConfigs;
	}
	
	Map<String,WAFRegex> getAppRegex() 
	{
		return appRegex;
	}
	
	/**
	 * Returns the compiled pattern of the named regex, or null when no regex map is set or the
	 * name is absent.
	 */
	Pattern getAppRegex(String regexName) 
	{
		if(appRegex != null && appRegex.get(regexName) != null) 
		{
			return appRegex.get(regexName).getCompiledPattern();
		}
		return null;
	}
	
	void setAppRegex(Map<String,WAFRegex> regexes) 
	{
		appRegex = regexes;
	}
	
	public WAFAppHttpAPIParam getDefaultParameter(String name) 
	{
		if(defaultParams != null) 
		{
			return defaultParams.get(name);
		}
		return null;
	}
	
	WAFAppHttpAPIRequestHeader getDefaultRequestHeader(String name) 
	{
		if(defaultReqHeaders != null) 
		{
			return defaultReqHeaders.get(name);
		}
		return null;
	}
	
	void setDefaultRequestHeaders(StringOrPatternKeyMap<String,WAFAppHttpAPIRequestHeader> defaultReqHeaders) 
	{
		// A null or empty map is ignored. The previous headers and the cached content-length
		// header then stay in place rather than being cleared.
		if(defaultReqHeaders != null && !defaultReqHeaders.isEmpty()) 
		{
			this.defaultReqHeaders = defaultReqHeaders;
			// Looked up by the lowercase key "content-length". The cache is null when the map has
			// no such entry.
			this.defaultContentLengthHeader = defaultReqHeaders.get("content-length");
		}
	}
	
	StringOrPatternKeyMap<String,WAFAppHttpAPIRequestHeader> getDefaultRequestHeaders() 
	{
		return defaultReqHeaders;
	}

	void setDefaultParams(StringOrPatternKeyMap<String,WAFAppHttpAPIParam> defaultParams) 
	{
		this.defaultParams = defaultParams;
	}
	
	StringOrPatternKeyMap<String,WAFAppHttpAPIParam> getDefaultParams() 
	{
		return defaultParams;
	}
	
	WAFAppHttpAPICookie getDefaultCookie(String cookieName) 
	{
		if(defaultCookies != null) 
		{
			return defaultCookies.get(cookieName);
		}
		return null;
	}
	
	StringOrPatternKeyMap<String,WAFAppHttpAPICookie> getDefaultCookieMap() 
	{
		return defaultCookies;
	}
	
	void setDefaultCookies(StringOrPatternKeyMap<String,WAFAppHttpAPICookie> defaultCookies) 
	{
		this.defaultCookies = defaultCookies;
	}
	
	/**
	 * App-level rule first. For example, if the app map lacks "X" but the defaults contain it, the
	 * default rule is returned. If both maps lack it, or neither map is set, the result is null.
	 */
	public HttpAPIProtectionRule getAppOrDefaultAPIProtectionRule(String name) 
	{
		HttpAPIProtectionRule apiProtection = null;
		if(apiProtectionRules != null) 
		{
			apiProtection = apiProtectionRules.get(name);
		}
		if(apiProtection == null && defaultAPIProtectionRules != null) 
		{
			return defaultAPIProtectionRules.get(name);
		}
		return apiProtection;
	}
	
	public HttpAPIProtectionRule getAppAPIProtectionRule(String name) 
	{
		// No fallback to the default rules. apiProtectionRules must have been set before this is
		// called, since the map is used without a null check.
		return apiProtectionRules.get(name);
	}
	
	public void setDefaultAPIProtectionRules(Map<String,HttpAPIProtectionRule> defaultAPIProtectionRules) 
	{
		this.defaultAPIProtectionRules = defaultAPIProtectionRules;
	}
	
	void setAPIProtectionRule(Map<String,HttpAPIProtectionRule> protectionRules) 
	{
		this.apiProtectionRules = protectionRules;
	}
	
	Map<String,HttpAPIProtectionRule> getAPIProtectionRules() 
	{
		return apiProtectionRules;
	}
	
	WAFAppHttpAPIRequestHeader getDefaultContentLengthHeader() 
	{
		return defaultContentLengthHeader;
	}
	
	void setAppProtection(AppProtection appProtection) 
	{
		// A null argument leaves the current app protection unchanged.
		if(appProtection != null)
		{
			this.appProtection = appProtection;
		}
	}
	
	public AppProtection getAppProtection() 
	{
		return appProtection;
	}
	
	void setRoleFeatureOperations(Map<String,WAFRoleFeatureOperation> roleFeatureOperations) 
	{
		this.roleFeatureOperations = roleFeatureOperations;
	}
	
	public Map<String,WAFRoleFeatureOperation> getRoleFeatureOperation()
	{
		return roleFeatureOperations;
	}
	
	void setTemplates(Map<String,Template> templates) 
	{
		this.templates = templates;
	}
	
	public Template getTemplate(String templateName) 
	{
		if( templates != null)
		{
			return templates.get(templateName);
		}
		return null;
	}
	
	public Map<String,Template> getTemplates(){
		return templates;
	}
	
	void setWAFPortal(WAFPortal portal) 
	{
		this.portal = portal;
	}
	
	public WAFPortal getWAFPortal() 
	{
		return portal;
	}
	
	WAFUserThreatActorMap getAppUserThreatActorMap() 
	{
		return this.userThreatActorMap;
	}

	void setAppUserThreatActorMap(WAFUserThreatActorMap userThreatActorMap) 
	{
		this.userThreatActorMap = userThreatActorMap;
	}
	
	/**
	 * Null when no threat actor map has been set.
	 */
	WAFUserThreatActor getUserThreatActor(long userID)
	{
		if(userThreatActorMap != null)
		{
			return userThreatActorMap.getUserThreatActor(userID);
		}
		return null;
	}

	/**
	 * Returns a read-only view over the store's list, so callers cannot add or remove policies.
	 * Null when no store is set or the store has no policies of that type.
	 */
	public List<com.zoho.waf.agent.protection.policy.WAFProtectionPolicy> getAppProtectionPolicy(com.zoho.waf.agent.protection.policy.WAFProtectionPolicy.PROTECTION_POLICY_TYPE type)
	{
		if(appProtectionPolicies == null)
		{
			return null;
		}
		List<com.zoho.waf.agent.protection.policy.WAFProtectionPolicy> policies = appProtectionPolicies.getPolicies(type);
		if(policies == null)
		{
			return null;
		}
		
		return Collections.unmodifiableList(policies);
	}
	
	/**
	 * Same as getAppProtectionPolicy, but the lookup is narrowed to one API id in the API-level
	 * store.
	 */
	public List<com.zoho.waf.agent.protection.policy.WAFProtectionPolicy> getAPIProtectionPolicy(com.zoho.waf.agent.protection.policy.WAFProtectionPolicy.PROTECTION_POLICY_TYPE type, long apiID)
	{
		if(apiProtectionPolicies == null)
		{
			return null;
		}
		List<com.zoho.waf.agent.protection.policy.WAFProtectionPolicy> policies = apiProtectionPolicies.getPolicies(type, apiID);
		if(policies == null)
		{
			return null;
		}
		
		return Collections.unmodifiableList(policies);
	}

	/**
	 * Serializes the app into a fresh instance from the factory. Each set section becomes a child
	 * list of its items' own data, and unset sections are left out. The traffic policies, API
	 * configuration, protection rules, role operations, portal and instrumentation configs are not
	 * written.
	 */
	public DataFormat getData(FormatFactory format) 
	{
		DataFormat data = format.newInstance();
		// The -1 sentinel from the name-only constructor is not written, so reloading the data
		// never yields a real-looking id of -1.
		if(appAutoId != -1) 
		{
			data.put(APP_AUTO_ID, appAutoId);
		}
		data.put(NAME, name);
		if( this.appConfiguration != null )
		{
			Collection<DataFormat> configurationDataCollection = new ArrayList<DataFormat>(this.appConfiguration.size());
			for( WAFConfiguration appConfiguration : this.appConfiguration.values() )
			{
				DataFormat configurationData = appConfiguration.getData(format);
				configurationDataCollection.add(configurationData);
			}
			data.putChildViaFormat(CONFIGURATION, configurationDataCollection);
		}
		if(appProtection != null) {
			data.putChildViaFormat(APP_PROTECTION, appProtection.getData(format));
		}
		if(appRegex != null) 
		{
			Collection<DataFormat> appRegexDataCollection = new ArrayList<DataFormat>(appRegex.size());
			for( WAFRegex regex : appRegex.values() )
			{
				DataFormat regexData = regex.getData(format);
				appRegexDataCollection.add(regexData);
			}
			data.putChildViaFormat(REGEX, appRegexDataCollection);
		}
		if(defaultReqHeaders != null) 
		{
			Collection<DataFormat> defaultReqHeaderDataCollection = new ArrayList<DataFormat>(defaultReqHeaders.size());
			for( WAFAppHttpAPIRequestHeader requestHeader : defaultReqHeaders.values() )
			{
				DataFormat reqHeaderData = requestHeader.getData(format);
				defaultReqHeaderDataCollection.add(reqHeaderData);
			}
			data.putChildViaFormat(DEFAULT_REQ_HEADER, defaultReqHeaderDataCollection);
		}
		if(defaultParams != null) 
		{
			Collection<DataFormat> defaultParamDataCollection = new ArrayList<DataFormat>(defaultParams.size());
			for( WAFAppHttpAPIParam param : defaultParams.values() )
			{
				DataFormat paramData = param.getData(format);
				defaultParamDataCollection.add(paramData);
			}
			data.putChildViaFormat(DEFAULT_PARAM, defaultParamDataCollection);
		}

		if(defaultCookies != null) 
		{
			Collection<DataFormat> defaultCookieCollection = new ArrayList<DataFormat>(defaultCookies.size());
			for( WAFAppHttpAPICookie defaultCookie : defaultCookies.values() )
			{
				DataFormat cookieData = defaultCookie.getData(format);
				defaultCookieCollection.add(cookieData);
			}
			data.putChildViaFormat(DEFAULT_COOKIE, defaultCookieCollection);
		}

		if(templates != null) 
		{
			Collection<DataFormat> templatesData = new ArrayList<DataFormat>(templates.size());
			for(Template template : templates.values()) 
			{
				templatesData.add(template.getData(format));
			}
			data.putChildViaFormat(TEMPLATE, templatesData);
		}
		
		// Both the wrapper and its inner map are checked, since the wrapper may exist before any
		// actors are loaded.
		if(userThreatActorMap != null && userThreatActorMap.getUserThreatActorMap() != null)
		{
			Collection<DataFormat> appUserThreatActors = new ArrayList<DataFormat>();
			for(WAFUserThreatActor userThreatActor : userThreatActorMap.getUserThreatActorMap().values())
			{
				appUserThreatActors.add(userThreatActor.getData(format));
			}
			data.putChildViaFormat(APP_USER_THREAT_ACTOR, appUserThreatActors);
		}
		
		// Each store serializes itself as a single child.
		if(appProtectionPolicies != null) 
		{
			data.putChildViaFormat(APP_PROTECTION_POLICY, appProtectionPolicies.getData(format));
		}
		
		if(apiProtectionPolicies != null) 
		{
			data.putChildViaFormat(API_PROTECTION_POLICY, apiProtectionPolicies.getData(format));
		}
		return data;
	}
}
