/*
 * Holds one portal's settings, parsed from a DataFormat tree, and writes them back out:
 * configurations, named regexes, PII categories, IP groups, user threat actors, protection
 * policies and locations. The DataFormat constructor reads each child section under its key
 * constant and passes it to one init method. A section that is absent, and for most sections one
 * that is empty, leaves its field null, and the lookups treat a null field as nothing defined. The
 * package-private setters replace whole sections, so a portal built from an ID alone can be filled
 * in later. getData writes each non-null section under the same key the constructor reads it from.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.ip.WAFIPGroup;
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
import com.zoho.waf.util.constant.AppConfigurationConstant;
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

public class WAFPortal {

    private static final Logger LOGGER = Logger.getLogger(WAFPortal.class.getName());

    public static final String PORTAL_ID = "PORTAL_ID";
    public static final String CONFIGURATION = "CONFIGURATION";
    private static final String REGEX  = "REGEX";
    public static final String PIICATEGORY = "PIICATEGORY";
    public static final String PORTAL_IP_CONFIGURATION = "PORTAL_IP_CONFIGURATION";
    public static final String PORTALFIREWALL_IP_CONFIGURATION = "PORTAL_FIREWALL_IP_CONFIGURATION";
    public static final String PORTAL_IP_GROUP = "PORTAL_IP_GROUP";
    public static final String PORTAL_USER_THREAT_ACTOR = "PORTAL_USER_THREAT_ACTOR";
    public static final String PORTAL_LOCATION = "PORTAL_LOCATION";
    public static final String UNSAFE_IP = "UNSAFE_IP";
    public static final String SAFE_IP = "SAFE_IP";
    public static final String PORTAL_PROTECTION_POLICY = "PORTAL_PROTECTION_POLICY";

    private String portalID;
    /**
     * Keyed by configuration name; when loaded from data, names listed in
     * AppConfigurationConstant.LOCAL_CONFIG are never stored here.
     */
    private Map<String, WAFConfiguration> portalConfiguration;
    /**
     * Keyed by regex name; lookups hand out only the compiled Pattern, through getPortalRegex.
     */
    private Map<String, WAFRegex> portalRegex;
    private List<PIICategory> piiCategories;
    /**
     * Keyed by IP group ID; stays null until the first group is loaded or a map is set.
     */
    private Map<Long, WAFIPGroup> ipGroupMap;
    /**
     * Keyed by location name, as returned by each location's getName.
     */
    private Map<String, WAFLocation> portalLocations;
    private WAFUserThreatActorMap userThreatActorMap;
    private WAFProtectionPolicyStore portalProtectionPolicies;

    /**
     * Only the ID is set, and every section stays null, so lookups return null or false until the
     * setters fill them.
     */
    public WAFPortal(String id) {
        this.portalID = id;
    }

    /**
     * PII category, IP group and threat actor failures abort construction with WAFAgentException,
     * but a protection policy that fails to build is only logged and skipped.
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
    }

    private void initPortalConfiguration(Collection<DataFormat> portalConfig) {
        if (portalConfig != null && !portalConfig.isEmpty()) {
            this.portalConfiguration = new HashMap<>();
            for (DataFormat confRO : portalConfig) {
                WAFConfiguration config = new WAFConfiguration(confRO);
                // Names in LOCAL_CONFIG are logged and dropped, so portal data cannot override
                // them; if every entry is dropped the map stays non-null but empty.
                if (WAFCommonUtil.isValid(config.getName()) && AppConfigurationConstant.LOCAL_CONFIG.contains(config.getName())) {
                    LOGGER.log(Level.WARNING, "Configuration {0} is not allowed to be set in portal configuration", config.getName());
                } else {
                    // A duplicate name replaces the earlier entry, so the last one in the
                    // collection wins.
                    this.portalConfiguration.put(config.getName(), config);
                }
            }
        }
    }

    private void initPortalRegex(Collection<DataFormat> portalRegex) {
        if (portalRegex != null && !portalRegex.isEmpty()) {
            this.portalRegex = new HashMap<>();
            for (DataFormat regexRO : portalRegex) {
                WAFRegex regex = new WAFRegex(regexRO);
                // As with configurations, a repeated regex name keeps only the last entry.
                this.portalRegex.put(regex.getName(), regex);
            }
        }
    }

    private void initPIICategories(Collection<DataFormat> piiCategoriesData) throws WAFAgentException {
        // Unlike the other sections, a non-null but empty collection still yields an empty list
        // rather than null.
        if (piiCategoriesData != null) {
            this.piiCategories = new ArrayList<>();
            for (DataFormat piiCategoryData : piiCategoriesData) {
                try {
                    this.piiCategories.add(new PIICategory(piiCategoryData));
                } catch (PIIException e) {
                    // The first PIIException stops the loop and is wrapped, so one bad category
                    // fails the whole portal.
                    throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.PII_TYPES_INITIALIZATION_FAILED, e);
                }
            }
        }
    }

    private void initPortalIPGroup(Collection<DataFormat> ipGroup) throws WAFAgentException {
        if (ipGroup != null && !ipGroup.isEmpty()) {
            for (DataFormat ipGroupData : ipGroup) {
                WAFIPGroup ipGroupObj = new WAFIPGroup(ipGroupData);
                // Created lazily, so an absent or empty section leaves the map null and hasGroup
                // returns false for every ID.
                if (ipGroupMap == null) {
                    ipGroupMap = new HashMap<>();
                }
                // Duplicate group IDs overwrite, so the last group with a given ID is kept.
                ipGroupMap.put(ipGroupObj.getIPGroupID(),ipGroupObj);
            }
        }
    }
	
    private void initPortalUserThreatActor(Collection<DataFormat> userThreatActorConfig) throws WAFAgentException {
        if (userThreatActorConfig != null && !userThreatActorConfig.isEmpty()) {
            this.userThreatActorMap = new WAFUserThreatActorMap();
            this.userThreatActorMap.init(userThreatActorConfig);
        }
    }

    private void initPortalLocation(Collection<DataFormat> portalLocationConfig) {
        if (portalLocationConfig != null && !portalLocationConfig.isEmpty()) {
            this.portalLocations = new HashMap<>();
            for (DataFormat portalLocationData : portalLocationConfig) {
                WAFLocation location = null;
                // TYPE is used as an ordinal into LOCATION_TYPE.values(), so TYPE 1 selects the
                // constant declared second; a value outside the ordinal range throws
                // ArrayIndexOutOfBoundsException.
                int type = WAFCommonUtil.toInt(portalLocationData.get("TYPE"));
                WAFLocation.LOCATION_TYPE locationType = WAFLocation.LOCATION_TYPE.values()[type];

                switch (locationType) {
                    case LOCATION:
                    location = new WAFLocation(portalLocationData);
                    break;
                    case COUNTRY_LOCATION:
                    location = new WAFCountryLocation(portalLocationData);
                    break;
                    case WORK_LOCATION:
                    location = new WAFWorkLocation(portalLocationData);
                    break;
                    default:
                    break;
                }
                // Locations share one map whatever their subtype, so a country and a work location
                // with the same name replace each other.
                this.portalLocations.put(location.getName(), location);
            }
        }
    }

    private void initPortalProtectionPolicy(Collection<DataFormat> protectionPolciesData) throws WAFAgentException {
        if (protectionPolciesData != null && !protectionPolciesData.isEmpty()) {
            this.portalProtectionPolicies = new WAFProtectionPolicyStore();
            for (DataFormat data : protectionPolciesData) {
                try {
                    // A RuleException drops only this policy, logged with its NAME and
                    // POLICY_AUTO_ID, so the store can end up non-null but empty.
                    this.portalProtectionPolicies.add(WAFProtectionPolicy.getInstance(data));
                } catch (RuleException ex) {
                    LOGGER.log(Level.SEVERE, "Portal Protection Policy {0} with id {1} initialization failed while loading from cache "
                            + "or on full fetch, due to exception : {2}, logging the exception and ingnoring the policy", new Object[]{data.getString("NAME"), String.valueOf(data.get("POLICY_AUTO_ID")), ex.getMessage()});
                }
            }
        }
    }


    public String getPortalID() {
        return portalID;
    }

    Map<String, WAFConfiguration> getConfiguration() {
        return portalConfiguration;
    }
	
    WAFConfiguration getConfiguration(String configName) {
        // Returns null both when no configuration section was loaded and when the name is absent.
        return this.portalConfiguration != null?this.portalConfiguration.get(configName):null;
    }

    void setPortalRegex(Map<String, WAFRegex> portalRegex){
	this.portalRegex = portalRegex;
    }	

    Pattern getPortalRegex(String regexName) {
	// Null when no regex section exists or the name is unknown; otherwise it returns the compiled
	// Pattern held by the WAFRegex.
	return (portalRegex != null && portalRegex.get(regexName) != null) ? portalRegex.get(regexName).getCompiledPattern() : null;
    }

    Map<Long, WAFIPGroup> getPortalIPGroupMap() {
        return ipGroupMap;
    }

    WAFUserThreatActorMap getPortalUserThreatActorMap() {
        return userThreatActorMap;
    }
    
    public Map<String, WAFLocation> getPortalLocation() {
        return portalLocations;
    }

    void setPortalIPGroupMap(Map<Long, WAFIPGroup> ipGroupMap) {
        this.ipGroupMap = ipGroupMap;
    }

    void setPortalUserThreatActorMap(WAFUserThreatActorMap userThreatActorMap) {
        this.userThreatActorMap = userThreatActorMap;
    }

    WAFUserThreatActor getUserThreatActor(long userID) {
        if (userThreatActorMap != null) {
            return userThreatActorMap.getUserThreatActor(userID);
        }
        return null;
    }
    
    /**
     * Has three outcomes: the group's own TRUE or FALSE, null when the group reports no IPs, and
     * null when the ID is unknown or no groups are loaded, with both null cases logged at SEVERE.
     * Callers that unbox the result must check for null first, or they get a NullPointerException.
     */
    public Boolean ipGroupContains(long groupID, IP ip) {
        if (ipGroupMap != null) {
            WAFIPGroup ipGroup = ipGroupMap.get(groupID);
            if (ipGroup != null) {
                Boolean result = ipGroup.contains(ip);
                if (result != null) {
                    return result;
                } else {
                    LOGGER.log(Level.SEVERE, "No ips exist in group with id : {0}", String.valueOf(groupID));
                    return null;
                }
            }
        }
        LOGGER.log(Level.SEVERE, "{0} id : {1}", new Object[]{WAFAgentException.WAFAgentErrorCode.IP_GROUP_DOES_NOT_EXIST.toString(), String.valueOf(groupID)});
        return null;
    }

    /**
     * Checks only that the ID is present, so a group with no IPs still counts, while
     * ipGroupContains returns null for it.
     */
    public boolean hasGroup(long groupID) {
        if(ipGroupMap != null) {
            return ipGroupMap.containsKey(groupID);
        }
        return false;
    }

    /**
     * Categories are searched in load order and the first match wins, so a type name found in two
     * categories resolves to the earlier one.
     */
    public PIIType getPIIType(String piiTypeName) {
        if (piiCategories != null) {
            for (PIICategory piiCategory : piiCategories) {
                PIIType piiType = (PIIType) piiCategory.getPIITypes().get(piiTypeName);
                if (piiType != null) {
                    return piiType;
                }
            }
        }
        return null;
    }
	
 	/**
     * Returns the protection policy for the provided PROTECTION_POLICY_TYPE
     * @param type #WAFProtectionPolicy.PROTECTION_POLICY_TYPE for which protection policy are needed
     * @return List of protection policy instances available, null if no policy exists for the provided type
     */
    public List<WAFProtectionPolicy> getProtectionPolicy(WAFProtectionPolicy.PROTECTION_POLICY_TYPE type) {
        if (portalProtectionPolicies == null) {
            return null;
        }
        // The store returns null when it has no policies of this type, and that null is passed on
        // rather than turned into an empty list.
        List<WAFProtectionPolicy> policies = portalProtectionPolicies.getPolicies(type);
		if(policies == null) {
			return null;
		} else {
			// Collections.unmodifiableList is a read-only view, so callers cannot add or remove
			// policies, but the view still reflects later changes to the store's list.
			return Collections.unmodifiableList(policies);
		}
    }
    void setConfiguration(Map<String, WAFConfiguration> portalConfiguration) {
        this.portalConfiguration = portalConfiguration;
    }

    void setPortalLocation(Map<String, WAFLocation> location) {
        this.portalLocations = location;
    }

    void setPortalProtectionPolicy(WAFProtectionPolicyStore protectionPolicies) {
        this.portalProtectionPolicies = protectionPolicies;
    }

    /**
     * Each section is written only when its field is non-null, so absent sections stay absent on
     * reload. Entry order within a map-backed section follows HashMap iteration and is not stable.
     */
    public DataFormat getData(FormatFactory format) {
        DataFormat data = format.newInstance();
        if (this.portalID != null) {
            data.put(PORTAL_ID, this.portalID);
        }

        if (this.portalConfiguration != null) {
            // An empty but non-null map still produces an empty CONFIGURATION child, unlike a null
            // map, which produces none.
            Collection<DataFormat> configurationDataCollection = new ArrayList<>(this.portalConfiguration.size());
            for (WAFConfiguration appConfiguration : this.portalConfiguration.values()) {
                DataFormat configurationData = appConfiguration.getData(format);
                configurationDataCollection.add(configurationData);
            }
            data.putChildViaFormat(CONFIGURATION, configurationDataCollection);
        }

        if (this.portalRegex != null) {
            Collection<DataFormat> appRegexDataCollection = new ArrayList<>(this.portalRegex.size());
            for (WAFRegex regex : this.portalRegex.values()) {
                DataFormat regexData = regex.getData(format);
                appRegexDataCollection.add(regexData);
            }
            data.putChildViaFormat(REGEX, appRegexDataCollection);
        }

        if (this.piiCategories != null) {
            Collection<DataFormat> piiCategoriesData = new ArrayList<>();
            for (PIICategory piiCategory : this.piiCategories) {
                piiCategoriesData.add(piiCategory.getData(format));
            }
            data.putChildViaFormat(PIICATEGORY, piiCategoriesData);
        }

        if(this.ipGroupMap != null) {
            Collection<DataFormat> portalIPGroup = new ArrayList<>();
            for (WAFIPGroup ipGroup : this.ipGroupMap.values()) {
                portalIPGroup.add(ipGroup.getData(format));
            }
            data.putChildViaFormat(PORTAL_IP_GROUP, portalIPGroup);
        }

        // Threat actors need both the wrapper and its inner map to be non-null; otherwise the
        // whole section is left out.
        if(this.userThreatActorMap != null && this.userThreatActorMap.getUserThreatActorMap() != null) {
            Collection<DataFormat> portalUserThreatActors = new ArrayList<>();
            for (WAFUserThreatActor userThreatActor : this.userThreatActorMap.getUserThreatActorMap().values()) {
                portalUserThreatActors.add(userThreatActor.getData(format));
            }
            data.putChildViaFormat(PORTAL_USER_THREAT_ACTOR, portalUserThreatActors);
        }

        if(this.portalLocations != null) {
            Collection<DataFormat> portalLocation = new ArrayList<>();
            for (WAFLocation location : this.portalLocations.values()) {
                portalLocation.add(location.getData(format));
            }
            data.putChildViaFormat(PORTAL_LOCATION, portalLocation);
        }

        if (this.portalProtectionPolicies != null) {
            // The policy store builds its own child collection, so its layout is set by
            // WAFProtectionPolicyStore.getData and not by this loop.
            data.putChildViaFormat(PORTAL_PROTECTION_POLICY, this.portalProtectionPolicies.getData(format));
        }

        return data;
    }
}
