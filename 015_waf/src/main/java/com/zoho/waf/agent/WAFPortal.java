/*
 * Holds one portal's security settings: named configurations, named regexes, PII categories, IP
 * groups, user threat actors, protection policies, locations and an unsafe-IP set. The DataFormat
 * constructor reads each section's child collection under its key and passes it to a matching init
 * method. Most sections leave their field null when the collection is absent, and often when it is
 * empty, so each lookup method checks for null and returns null or false instead of throwing.
 * Package-private setters replace whole sections after construction. getData writes back only the
 * non-null sections, under the same keys the constructor reads.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.ip.WAFIPGroup;
import com.zoho.waf.agent.ip.WAFUnsafeIP;
import com.zoho.waf.agent.location.WAFCountryLocation;
import com.zoho.waf.agent.location.WAFLocation;
import com.zoho.waf.agent.location.WAFWorkLocation;
import com.zoho.waf.agent.protection.policy.WAFProtectionPolicy;
import com.zoho.waf.agent.protection.policy.WAFProtectionPolicyStore;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.type.IP;
import com.zoho.waf.pii.PIICategory;
import com.zoho.waf.pii.PIIException;
import com.zoho.waf.pii.PIIType;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * This class represents Portal details and related configurations, Regex details.
 * 
 * 
 *
 */
public class WAFPortal {
	
	private static final Logger LOGGER = Logger.getLogger(WAFPortal.class.getName());
	
	private String portalID;
	/**
	 * Keyed by each configuration's own name, so a later entry with a duplicate name replaces the
	 * earlier one.
	 */
	private Map<String, WAFConfiguration> portalConfiguration;
	private Map<String, WAFRegex> portalRegex;
	private List<PIICategory> piiCategories;
	/**
	 * Keyed by IP group id; stays null until at least one group is built, which ipGroupContains
	 * and hasGroup treat as having no groups.
	 */
	private Map<Long, WAFIPGroup> ipGroupMap;
	private Map<String, WAFLocation> portalLocations;
	private WAFUserThreatActorMap userThreatActorMap;
	private WAFProtectionPolicyStore portalProtectionPolicies;
	private WAFUnsafeIP unsafeIP;

	/**
	 * Section keys; those for configuration, regex, PII, IP groups, threat actors, locations,
	 * policies and unsafe IPs are both read by the constructor and written by getData.
	 */
	public static final String PORTAL_ID = "PORTAL_ID";
	public static final String CONFIGURATION = "CONFIGURATION";
	private static final String REGEX = "REGEX";
	public static final String PIICATEGORY = "PIICATEGORY";
	public static final String PORTAL_IP_CONFIGURATION = "PORTAL_IP_CONFIGURATION";
	public static final String PORTALFIREWALL_IP_CONFIGURATION = "PORTAL_FIREWALL_IP_CONFIGURATION";
	public static final String PORTAL_IP_GROUP = "PORTAL_IP_GROUP";
	public static final String PORTAL_USER_THREAT_ACTOR = "PORTAL_USER_THREAT_ACTOR";
	public static final String PORTAL_LOCATION = "PORTAL_LOCATION";
	public static final String UNSAFE_IP = "UNSAFE_IP";
	public static final String SAFE_IP = "SAFE_IP";
	public static final String PORTAL_PROTECTION_POLICY = "PORTAL_PROTECTION_POLICY";

	/**
	 * Every section stays null here until it is filled through the package-private setters.
	 */
	public WAFPortal(String id) {
		this.portalID = id;
	}

	/**
	 * An exception while building PII categories, IP groups or threat actors stops construction,
	 * while a protection policy that fails with RuleException is only logged and skipped.
	 */
	public WAFPortal(DataFormat data) throws WAFAgentException {
		this.portalID = data.getString(PORTAL_ID);
		initPortalConfiguration(data.getAllChildAsFormat(CONFIGURATION));
		initPortalRegex(data.getAllChildAsFormat(REGEX));
		initPIICategories(data.getAllChildAsFormat(PIICATEGORY));
		initPortalIPGroup(data.getAllChildAsFormat(PORTAL_IP_GROUP));
		initPortalUserThreatActor(data.getAllChildAsFormat(PORTAL_USER_THREAT_ACTOR));
		initPortalProtectionPolicy(data.getAllChildAsFormat(PORTAL_PROTECTION_POLICY));
		initPortalLocation(data.getAllChildAsFormat(PORTAL_LOCATION));
		Collection<DataFormat> unsafeIPData = data.getAllChildAsFormat(UNSAFE_IP);
		// Unlike most other sections, unsafe IPs are built whenever the collection is present,
		// even if it is empty.
		if (unsafeIPData != null) {
			unsafeIP = new WAFUnsafeIP(unsafeIPData);
		}
	}

	private void initPortalConfiguration(Collection<DataFormat> portalConfig) {
		// An empty collection leaves the map null rather than empty, so getConfiguration(String)
		// returns null for every name in both cases.
		if (portalConfig != null && !portalConfig.isEmpty()) {
			this.portalConfiguration = new HashMap<String, WAFConfiguration>();
			for (DataFormat confRO : portalConfig) {
				WAFConfiguration config = new WAFConfiguration(confRO);
				portalConfiguration.put(config.getName(), config);
			}
		}
	}

	private void initPortalRegex(Collection<DataFormat> portalRegex) {
		if (portalRegex != null && !portalRegex.isEmpty()) {
			this.portalRegex = new HashMap<String, WAFRegex>();
			for (DataFormat regexRO : portalRegex) {
				WAFRegex regex = new WAFRegex(regexRO);
				this.portalRegex.put(regex.getName(), regex);
			}
		}
	}

	private void initPIICategories(Collection<DataFormat> piiCategoriesData) throws WAFAgentException {
		// The list is created even for an empty collection. One failing category aborts the whole
		// load, rethrown as PII_TYPES_INITIALIZATION_FAILED with the PIIException as its cause.
		if (piiCategoriesData != null) {
			this.piiCategories = new ArrayList<>();
			for (DataFormat piiCategoryData : piiCategoriesData) {
				try {
					this.piiCategories.add(new PIICategory(piiCategoryData));
				} catch (PIIException e) {
					throw new WAFAgentException(
							WAFAgentException.WAFAgentErrorCode.PII_TYPES_INITIALIZATION_FAILED, e);
				}
			}
		}
	}
	
	private void initPortalIPGroup(Collection<DataFormat> ipGroup) throws WAFAgentException {
		if (ipGroup != null && !ipGroup.isEmpty()) {
			for (DataFormat ipGroupData : ipGroup) {
				WAFIPGroup ipGroupObj = new WAFIPGroup(ipGroupData);
				// The map is created only after the first group is built, so if that first
				// construction throws, the field stays null. A duplicate group id keeps the last
				// group read.
				if(this.ipGroupMap == null) {
					this.ipGroupMap = new HashMap<>();
				}
				this.ipGroupMap.put(ipGroupObj.getIPGroupID(), ipGroupObj);
			}
		}
	}
	private void initPortalUserThreatActor(Collection<DataFormat> userThreatActorConfig) throws WAFAgentException {
		if (userThreatActorConfig != null && !userThreatActorConfig.isEmpty()) {
			userThreatActorMap = new WAFUserThreatActorMap();
			userThreatActorMap.init(userThreatActorConfig);
		}
		
	}
	private void initPortalLocation(Collection<DataFormat> portalLocationConfig) {
		if (portalLocationConfig != null && !portalLocationConfig.isEmpty()) {
			this.portalLocations = new HashMap<String, WAFLocation>();
			for (DataFormat portalLocationData : portalLocationConfig) {
				WAFLocation location = null;
				// TYPE is used as an ordinal into LOCATION_TYPE.values(). For example, 0 selects
				// the first declared constant, and a value outside the array throws
				// ArrayIndexOutOfBoundsException.
				int type = WAFCommonUtil.toInt(portalLocationData.get("TYPE"));
				WAFLocation.LOCATION_TYPE locationType = WAFLocation.LOCATION_TYPE.values()[type];
				
				switch(locationType) {
					case LOCATION : location = new WAFLocation(portalLocationData);
							break;
					case COUNTRY_LOCATION : location = new WAFCountryLocation(portalLocationData);
							break;
					case WORK_LOCATION : location = new WAFWorkLocation(portalLocationData);
							break;
					default : break;		
				}
				// Locations are keyed by name, so a later location with the same name replaces the
				// earlier one.
				portalLocations.put(location.getName(), location);
			}
		}
		
	}
	
	private void initPortalProtectionPolicy(Collection<DataFormat> protectionPolciesData) throws WAFAgentException {
		if (protectionPolciesData != null && !protectionPolciesData.isEmpty()) {
			// The store is created before any policy is parsed, so it exists even when every
			// policy fails and is skipped.
			portalProtectionPolicies = new WAFProtectionPolicyStore();
			for(DataFormat data: protectionPolciesData) {
				try {					
					portalProtectionPolicies.add(WAFProtectionPolicy.getInstance(data));
				} catch (RuleException ex) {
					// The NAME and POLICY_AUTO_ID of the rejected record are logged so it can be
					// found. The loop then goes on with the remaining policies.
					LOGGER.log(Level.SEVERE, "Portal Protection Policy {0} with id {1} initialization failed while loading from cache or on full fetch, due to exception : {2}, logging the exception and ingnoring the policy", new Object[] {data.getString("NAME"), String.valueOf(data.get("POLICY_AUTO_ID")), ex.getMessage()});
				}
			}
		}
	}
	

	public String getPortalID() {
		return this.portalID;
	}

	/**
	 * @return the portalConfiguration
	 */
	Map<String, WAFConfiguration> getConfiguration() {
		return portalConfiguration;
	}

	/**
	 * @return the configuration with the given name, else null
	 */
	WAFConfiguration getConfiguration(String configName) {
		// Returns null both when no configurations were loaded and when the name is unknown.
		return this.portalConfiguration != null ? this.portalConfiguration.get(configName) : null;
	}

	/**
	 * @param portalRegex
	 *            the portalRegex to set
	 */
	void setPortalRegex(Map<String, WAFRegex> portalRegex) {
		this.portalRegex = portalRegex;
	}

	/**
	 * @return the Compiled portalRegex of given name else null
	 */
	Pattern getPortalRegex(String regexName) {
		Pattern p = null;
		// Hands back the compiled pattern held by the WAFRegex, and null when no regexes were
		// loaded or none has this name.
		if (this.portalRegex != null && portalRegex.get(regexName) != null) {
			p = portalRegex.get(regexName).getCompiledPattern();
		}
		return p;
	}
	/**
	 * 
	 * @return Map of WAFIPGroup
	 */
	Map<Long, WAFIPGroup> getPortalIPGroupMap() {
		return this.ipGroupMap;
	}
	
	WAFUserThreatActorMap getPortalUserThreatActorMap() {
		return this.userThreatActorMap;
	}
	
	public Map<String, WAFLocation> getPortalLocation() {
		return this.portalLocations;
	}

	public WAFUnsafeIP getUnsafeIP() {
		return this.unsafeIP;
	}
	/**
	 * Set the given ipGroupMap to this portal
	 * @param ipGroupMap
	 */
	void setPortalIPGroupMap(Map<Long, WAFIPGroup> ipGroupMap){
		this.ipGroupMap = ipGroupMap;
	}
	void setPortalUserThreatActorMap(WAFUserThreatActorMap userThreatActorMap){
		this.userThreatActorMap = userThreatActorMap;
	}
	/**
	 * return the WAFUserThreatActor with given user id, else null
	 */
	WAFUserThreatActor getUserThreatActor(long userID){
		if(userThreatActorMap != null) {
			return userThreatActorMap.getUserThreatActor(userID);
		}
		return null;
	}
	
	/**
	 * Returns a three-way result: the group's own true or false, or null when the group is missing
	 * or its contains call yields null. Each null case is logged at SEVERE, so callers must check
	 * for null before unboxing.
	 */
	public Boolean ipGroupContains(long groupID, IP ip) {
		Boolean result;
		if(this.ipGroupMap != null) {
			WAFIPGroup group = this.ipGroupMap.get(groupID);
			if(group != null ) {
				result = group.contains(ip);
				if(result != null) {
					return result;
				}
				// Reached only when the group exists but its contains call gives null.
				LOGGER.log(Level.SEVERE, "No ips exist in group with id : {0}", String.valueOf(groupID));
				return null;
			}
		}
		// Reached both when no groups were loaded and when the id is absent. For example, id 7
		// with no such key logs IP_GROUP_DOES_NOT_EXIST with id 7 and returns null.
		LOGGER.log(Level.SEVERE, "{0} id : {1}", new Object[]{WAFAgentException.WAFAgentErrorCode.IP_GROUP_DOES_NOT_EXIST.toString(), String.valueOf(groupID)});
		return null;
	}
	
	public boolean hasGroup(long groupID) {
		if(ipGroupMap != null) {
			// Only reports whether the id is a key, without checking whether the group holds any
			// addresses.
			return ipGroupMap.containsKey(groupID);
		}
		return false;
	}
	
	public PIIType getPIIType(String piiTypeName) {
		if(this.piiCategories != null) {
			// Categories are searched in list order and the first match wins, so a type name
			// defined in two categories resolves to the earlier one.
			for (PIICategory piiCategory: this.piiCategories) {
				PIIType piiType = piiCategory.getPIITypes().get(piiTypeName);
				if(piiType != null) {
					return piiType;
				}
			}
		}
		return null;
	}
	
	public List<WAFProtectionPolicy> getProtectionPolicy(WAFProtectionPolicy.PROTECTION_POLICY_TYPE type) {
		if (portalProtectionPolicies == null) {
			return null;
		}
		List<WAFProtectionPolicy> policies = this.portalProtectionPolicies.getPolicies(type);
		// The unmodifiable wrapper is a view: callers cannot change the store's list through it,
		// but later changes made through the store still show.
		return policies == null ? null : Collections.unmodifiableList(policies);
	}

	/**
	 * @param portalConfiguration
	 *            the portalConfiguration to set
	 */
	void setConfiguration(Map<String, WAFConfiguration> portalConfiguration) {
		this.portalConfiguration = portalConfiguration;
	}

	void setPortalLocation(Map<String, WAFLocation> location) {
		this.portalLocations = location;
	}
	
	void setPortalProtectionPolicy(WAFProtectionPolicyStore protectionPolicies) {
		this.portalProtectionPolicies = protectionPolicies;
	}

	public DataFormat getData(FormatFactory format) {
		// Each section below is written only when its field is non-null, so a section missing on
		// input is also missing on output.
		DataFormat data = format.newInstance();
		if (portalID != null) {
			data.put(PORTAL_ID, portalID);
		}
		if (portalConfiguration != null) {
			// Configurations are written in HashMap iteration order, which the map does not fix,
			// so the output order may differ from the input order.
			Collection<DataFormat> configurationDataCollection = new ArrayList<>(portalConfiguration.size());
			for(WAFConfiguration appConfiguration : portalConfiguration.values()) {
				DataFormat configurationData = appConfiguration.getData(format);
				configurationDataCollection.add(configurationData);
			}
			data.putChildViaFormat(CONFIGURATION, configurationDataCollection);
		}
		if (portalRegex != null) {
			Collection<DataFormat> appRegexDataCollection = new ArrayList<>(portalRegex.size());
			for(WAFRegex regex : portalRegex.values()) {
				DataFormat regexData = regex.getData(format);
				appRegexDataCollection.add(regexData);
			}
			data.putChildViaFormat(REGEX, appRegexDataCollection);
		}
		if(this.piiCategories != null) {
			Collection<DataFormat> piiCategoriesData = new ArrayList<>();	
			for(PIICategory piiCategory: this.piiCategories) {		
				piiCategoriesData.add(piiCategory.getData(format));
			}
			data.putChildViaFormat(PIICATEGORY, piiCategoriesData);
		}
		if(this.ipGroupMap != null) {
			Collection<DataFormat> portalIPGroup = new ArrayList<>();
			for(WAFIPGroup ipGroup: this.ipGroupMap.values()) {
				portalIPGroup.add(ipGroup.getData(format));
			}
			data.putChildViaFormat(PORTAL_IP_GROUP, portalIPGroup);
		}
		// Threat actors are skipped when either the wrapper or its inner map is null, so an empty
		// wrapper writes nothing.
		if(this.userThreatActorMap != null && this.userThreatActorMap.getUserThreatActorMap() != null) {
			Collection<DataFormat> portalUserThreatActors = new ArrayList<>();
			for(WAFUserThreatActor userThreatActor: this.userThreatActorMap.getUserThreatActorMap().values()) {
				portalUserThreatActors.add(userThreatActor.getData(format));
			}
			data.putChildViaFormat(PORTAL_USER_THREAT_ACTOR, portalUserThreatActors);
		}
		if (this.portalLocations != null) {
			Collection<DataFormat> portalLocation = new ArrayList<>();
			for (WAFLocation location : portalLocations.values()) {
				portalLocation.add(location.getData(format));
			}
			data.putChildViaFormat(PORTAL_LOCATION, portalLocation);
		}
		if (this.portalProtectionPolicies != null) {
			// The policy store and the unsafe-IP set build their own child collections, unlike the
			// sections above, which are assembled here one entry at a time.
			data.putChildViaFormat(PORTAL_PROTECTION_POLICY, this.portalProtectionPolicies.getData(format));
		}
		if (this.unsafeIP != null) {
			data.putChildViaFormat(UNSAFE_IP, this.unsafeIP.getData(format));
		}
		return data;
	}
}
