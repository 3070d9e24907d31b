/*
 * Holds one portal's configurations, named regexes, PII categories, IP groups, IP whitelist and IP
 * and user threat actors, built from a DataFormat record and written back to one by getData. The
 * constructor reads each child section through its own private init step. A section whose
 * collection is null or empty leaves its field null, except PII categories, which become an empty
 * list whenever the section is non-null. The lookup methods check for a null field and return null
 * or false in that case. Package-private setters replace the regex, IP group, whitelist and threat
 * actor structures after construction.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.core.type.IP;
import com.zoho.waf.pii.PIICategory;
import com.zoho.waf.pii.PIIException;
import com.zoho.waf.pii.PIIType;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class WAFPortal
{
	//Metadata
	public static final String PORTAL_ID = "PORTAL_ID"; 			
	/**
	 * Keys below name child sections of the portal record; for each section the constructor reads
	 * and getData writes under the same key.
	 */
	private static final String CONFIGURATION = "CONFIGURATION"; 	
	private static final String REGEX = "REGEX"; 					
	public static final String PIICATEGORY = "PIICATEGORY";			
	public static final String PORTAL_IP_CONFIGURATION = "PORTAL_IP_CONFIGURATION";				
	public static final String PORTALFIREWALL_IP_CONFIGURATION = "PORTAL_FIREWALL_IP_CONFIGURATION";
	public static final String PORTAL_IP_THREAT_ACTOR = "PORTAL_IP_THREAT_ACTOR";					
	public static final String PORTAL_WHITELIST_IP = "PORTAL_WHITELIST_IP"; 						
	public static final String PORTAL_IP_GROUP = "PORTAL_IP_GROUP"; 								
	public static final String PORTAL_USER_THREAT_ACTOR = "PORTAL_USER_THREAT_ACTOR"; 				

	//Variable
	private String portalID;													
	/**
	 * Keyed by WAFConfiguration.getName(); stays null when no non-empty configuration section was
	 * given.
	 */
	private Map<String, WAFConfiguration> portalConfiguration; 					
	/**
	 * Keyed by WAFRegex.getName(); getPortalRegex hands out the compiled Pattern of these entries.
	 */
	private Map<String, WAFRegex> portalRegex; 									
	/**
	 * Kept in input order; getPIIType searches it front to back.
	 */
	private List<PIICategory> piiCategories; 									
	/**
	 * Keyed by IP group ID; passed to the whitelist and IP threat actor maps during construction.
	 */
	private Map<Long, WAFIPGroup> ipGroupMap; 									
	private WAFIPWhitelist ipWhiteListMap; 										
	private WAFIPThreatActorMap ipThreatActorMap;								
	private WAFUserThreatActorMap userThreatActorMap; 							

	/**
	 * Builds a portal holding only its ID; the other fields stay null until set, so the other
	 * lookups return null or false.
	 */
	public WAFPortal(String id)
	{
		this.portalID = id;
	}

	/**
	 * IP groups must be loaded before the whitelist and IP threat actors, because both init calls
	 * are passed ipGroupMap and would otherwise receive null. A failure while building a PII
	 * category, the whitelist or a threat actor map aborts construction with WAFAgentException.
	 */
	public WAFPortal(DataFormat data) throws WAFAgentException
	{
		portalID = data.getString(PORTAL_ID);

		// Portal Configuration
		initPortalConfiguration(data.getAllChildAsFormat(CONFIGURATION));

		// Portal Regex
		initPortalRegex(data.getAllChildAsFormat(REGEX));

		// PII Categories
		initPIICategories(data.getAllChildAsFormat(PIICATEGORY));

		// Portal IP Group
		initPortalIPGroup(data.getAllChildAsFormat(PORTAL_IP_GROUP));

		// Portal Whitelist IP
		initPortalWhitelistIP(data.getAllChildAsFormat(PORTAL_WHITELIST_IP));

		// Portal IP Threat Actor
		initPortalIPThreatActor(data.getAllChildAsFormat(PORTAL_IP_THREAT_ACTOR));

		// Portal User Threat Actor
		initPortalUserThreatActor(data.getAllChildAsFormat(PORTAL_USER_THREAT_ACTOR));
	}

	private void initPortalConfiguration(Collection<DataFormat> portalConfig)
	{
		// A null or empty section leaves portalConfiguration null rather than an empty map;
		// getConfiguration(String) and getData both check for that.
		if(portalConfig != null && !portalConfig.isEmpty())
		{
			portalConfiguration = new HashMap<String, WAFConfiguration>();
			
			for(DataFormat confRO : portalConfig)
			{
				WAFConfiguration config = new WAFConfiguration(confRO);
				// A later entry with the same name replaces an earlier one.
				portalConfiguration.put(config.getName(), config);
			}
		}
	}
	

	private void initPortalRegex(Collection<DataFormat> portalRegex)
	{
		if(portalRegex != null && !portalRegex.isEmpty())
		{
			this.portalRegex = new HashMap<String, WAFRegex>();
			for(DataFormat regexRO : portalRegex)
			{
				WAFRegex regex = new WAFRegex(regexRO);
				// As with configurations, a repeated regex name keeps only the last entry.
				this.portalRegex.put(regex.getName(), regex);
			}
		}
	}

	private void initPIICategories(Collection<DataFormat> piiCategoriesData) throws WAFAgentException
	{
		// Only null is skipped here: an empty section still yields an empty list, so getData
		// writes back an empty PIICATEGORY section.
		if(piiCategoriesData != null)
		{
			piiCategories = new ArrayList<PIICategory>();
			
			for(DataFormat piiCategoryData : piiCategoriesData)
			{
				try
				{
					piiCategories.add(new PIICategory(piiCategoryData));
				}
				catch (PIIException e)
				{
					// The first category that fails to parse stops the loop, and its PIIException
					// is wrapped with PII_TYPES_INITIALIZATION_FAILED.
					throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.PII_TYPES_INITIALIZATION_FAILED, e);
				}
			}
		}
	}

	private void initPortalIPGroup(Collection<DataFormat> ipGroup)
	{
		if(ipGroup != null && !ipGroup.isEmpty())
		{
			for (DataFormat ipGroupData : ipGroup)
			{
				WAFIPGroup ipGroupObj = new WAFIPGroup(ipGroupData);

				// The map is created lazily inside the loop, which is only reached for a non-empty
				// collection, so it always holds at least one group once created.
				if(ipGroupMap == null)
				{
					ipGroupMap = new HashMap<Long, WAFIPGroup>();
				}
				// Groups sharing an ID overwrite each other, the last one winning.
				ipGroupMap.put(ipGroupObj.getIPGroupID(), ipGroupObj);
			}
		}
	}

	private void initPortalWhitelistIP(Collection<DataFormat> whitelistIPConfig) throws WAFAgentException
	{
		if(whitelistIPConfig != null && !whitelistIPConfig.isEmpty())
		{
			this.ipWhiteListMap = new WAFIPWhitelist();
			// Receives the IP groups loaded just before, or null when the portal has none.
			this.ipWhiteListMap.init(whitelistIPConfig, ipGroupMap);
		}
	}

	private void initPortalIPThreatActor(Collection<DataFormat> ipThreatActorConfig) throws WAFAgentException
	{
		if(ipThreatActorConfig != null && !ipThreatActorConfig.isEmpty())
		{
			this.ipThreatActorMap = new WAFIPThreatActorMap();
			// Like the whitelist, this receives ipGroupMap as loaded so far, which may be null.
			this.ipThreatActorMap.init(ipThreatActorConfig, ipGroupMap);
		}
	}
	
	private void initPortalUserThreatActor(Collection<DataFormat> userThreatActorConfig) throws WAFAgentException
	{
		if(userThreatActorConfig != null && !userThreatActorConfig.isEmpty())
		{
			this.userThreatActorMap = new WAFUserThreatActorMap();
			// User threat actors take no IP groups, so this step does not depend on the ones
			// before it.
			this.userThreatActorMap.init(userThreatActorConfig);
		}
	}

	//Getters
	public String getPortalID()
	{
		return portalID;
	}

	Map<String, WAFConfiguration> getConfiguration()
	{
		return portalConfiguration;
	}
	
	WAFConfiguration getConfiguration(String configName)
	{
		// Returns null both when no configuration was loaded and when the name is unknown.
		return portalConfiguration != null ? portalConfiguration.get(configName) : null;	
	}
	
	
	void setPortalRegex(Map<String, WAFRegex> portalRegex)
	{
		this.portalRegex = portalRegex;
	}
	
	Pattern getPortalRegex(String regexName)
	{
		// Null when no regex map exists or the name is absent; otherwise the stored regex's
		// compiled Pattern.
		if(portalRegex != null && portalRegex.get(regexName) != null)
		{
			return portalRegex.get(regexName).getCompiledPattern();
		}
		return null;
	}

	Map<Long, WAFIPGroup> getPortalIPGroupMap()
	{
		return ipGroupMap;
	}

	WAFIPWhitelist getPortalIPWhiteListMap()
	{
		return ipWhiteListMap;
	}

	WAFIPThreatActorMap getPortalIPThreatActorMap()
	{
		return ipThreatActorMap;
	}

	WAFUserThreatActorMap getPortalUserThreatActorMap()
	{
		return userThreatActorMap;
	}
	
	//Setters
	void setPortalIPGroupMap(Map<Long, WAFIPGroup> ipGroupMap)
	{
		this.ipGroupMap = ipGroupMap;
	}
	
	void setPortalIPWhiteListMap(WAFIPWhitelist ipWhiteListMap)
	{
		this.ipWhiteListMap = ipWhiteListMap;
	}

	void setPortalIPThreatActorMap(WAFIPThreatActorMap ipThreatActorMap)
	{
		this.ipThreatActorMap = ipThreatActorMap;
	}

	void setPortalUserThreatActorMap(WAFUserThreatActorMap userThreatActorMap)
	{
		this.userThreatActorMap = userThreatActorMap;
	}

	//Operations
	
	public boolean isWhitelistIPAvailable()
	{
		// True only when a whitelist was loaded and its internal map holds at least one entry.
		return (ipWhiteListMap != null && ipWhiteListMap.getWhitelistIPMap() != null && !ipWhiteListMap.getWhitelistIPMap().isEmpty());
	}
	
	boolean isWhitelistIP(IP remoteIP)
	{
		if (ipWhiteListMap != null)
		{
			// Without a loaded whitelist every IP is reported as not whitelisted.
			return ipWhiteListMap.contains(remoteIP);
		}
		return false;
	}
	
	WAFIPThreatActor getIPThreatActor(IP remoteIP)
	{
		if (ipThreatActorMap != null)
		{
			// Null when no IP threat actors were loaded as well as when none matches.
			return ipThreatActorMap.getIPThreatActor(remoteIP);
		}
		return null;
	}
	
	WAFUserThreatActor getUserThreatActor(long userID)
	{
		if (userThreatActorMap != null)
		{
			// Null when no user threat actors were loaded as well as when none matches.
			return userThreatActorMap.getUserThreatActor(userID);
		}
		return null;
	}
	
	WAFIPGroup getIPGroup(long groupId)
	{
		if (ipGroupMap != null)
		{
			return ipGroupMap.get(groupId);
		}
		return null;
	}
	
	/**
	 * Returns the first type found under the name in category list order, so a name present in two
	 * categories resolves to the earlier one; null if no category has it or none were loaded.
	 */
	public PIIType getPIIType(String piiTypeName)
	{
		if (piiCategories != null)
		{
			for (PIICategory piiCategory : piiCategories)
			{
				PIIType piiType = piiCategory.getPIITypes().get(piiTypeName);

				if(piiType != null)
				{
					return piiType;
				}
			}
		}
		return null;
	}

	/**
	 * Writes only the sections whose fields are non-null, and each child serialises itself with
	 * the same FormatFactory. Map-backed sections come out in HashMap iteration order, which can
	 * differ from the order they were read in.
	 */
	public DataFormat getData(FormatFactory format)
	{
		DataFormat data = format.newInstance();
		
		if (this.portalID != null)
		{
			data.put(PORTAL_ID, this.portalID);
		}

		if (this.portalConfiguration != null)
		{
			Collection<DataFormat> configurationDataCollection = new ArrayList<DataFormat>(this.portalConfiguration.size());

			for (WAFConfiguration appConfiguration : this.portalConfiguration.values())
			{
				DataFormat configurationData = appConfiguration.getData(format);
				configurationDataCollection.add(configurationData);
			}
			data.putChildViaFormat(CONFIGURATION, configurationDataCollection);
		}

		if (this.portalRegex != null)
		{
			Collection<DataFormat> appRegexDataCollection = new ArrayList<DataFormat>(this.portalRegex.size());

			for (WAFRegex regex : this.portalRegex.values())
			{
				DataFormat regexData = regex.getData(format);
				appRegexDataCollection.add(regexData);
			}
			data.putChildViaFormat(REGEX, appRegexDataCollection);
		}
		
		// A present but empty piiCategories list still produces an empty PIICATEGORY child.
		if (this.piiCategories != null)
		{
			Collection<DataFormat> piiCategoriesData = new ArrayList<DataFormat>();

			for (PIICategory piiCategory : this.piiCategories)
			{
				piiCategoriesData.add(piiCategory.getData(format));
			}
			data.putChildViaFormat(PIICATEGORY, piiCategoriesData);
		}
		
		if(this.ipGroupMap != null)
		{
			Collection<DataFormat> portalIPGroup = new ArrayList<DataFormat>();
			
			for (WAFIPGroup ipGroup : this.ipGroupMap.values())
			{
				portalIPGroup.add(ipGroup.getData(format));
			}
			data.putChildViaFormat(PORTAL_IP_GROUP, portalIPGroup);
		}
		
		if(ipWhiteListMap != null && ipWhiteListMap.getWhitelistIPMap() != null)
		{
			Collection<DataFormat> portalWhitelistIPs = new ArrayList<DataFormat>();
			
			for (WAFWhitelistIP whitelistIP : ipWhiteListMap.getWhitelistIPMap().values())
			{
				portalWhitelistIPs.add(whitelistIP.getData(format));
			}
			data.putChildViaFormat(PORTAL_WHITELIST_IP, portalWhitelistIPs);
		}
		
		if(ipThreatActorMap != null && ipThreatActorMap.getIPThreatActorMap() != null)
		{
			Collection<DataFormat> portalIPThreatActors = new ArrayList<DataFormat>();
			
			for(WAFIPThreatActor ipThreatActor : ipThreatActorMap.getIPThreatActorMap().values())
			{
				portalIPThreatActors.add(ipThreatActor.getData(format));
			}
			data.putChildViaFormat(PORTAL_IP_THREAT_ACTOR, portalIPThreatActors);
		}
		
		// This map holds every added actor, so actors whose status is false are written out too,
		// even though they are not used for lookups.
		if(userThreatActorMap != null && userThreatActorMap.getUserThreatActorMap() != null)
		{
			Collection<DataFormat> portalUserThreatActors = new ArrayList<DataFormat>();
			
			for(WAFUserThreatActor userThreatActor : userThreatActorMap.getUserThreatActorMap().values())
			{
				portalUserThreatActors.add(userThreatActor.getData(format));
			}
			data.putChildViaFormat(PORTAL_USER_THREAT_ACTOR, portalUserThreatActors);
		}

		return data;
	}
}
