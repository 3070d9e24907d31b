/*
 * Holds protection policies grouped by policy type, builds them from DataFormat records and turns
 * them back into records. The map is created on the first add, so both getPolicies methods return
 * null until a policy is stored. add(Collection) converts each record with
 * WAFProtectionPolicy.getInstance and passes it to add(WAFProtectionPolicy). That method refuses a
 * second policy with the same auto id in the same type's list. getPolicies by API id filters a
 * type's list by its include and exclude lists, and getData flattens all lists back into records.
 */
package com.zoho.waf.agent.protection.policy;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.error.WAFAgentException.WAFAgentErrorCode;
import com.zoho.waf.agent.protection.policy.WAFProtectionPolicy.PROTECTION_POLICY_TYPE;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFProtectionPolicyStore 
{
	private static final Logger LOGGER = Logger.getLogger(WAFProtectionPolicyStore.class.getName());
	
	/**
	 * Key is the policy type. Each list keeps insertion order, and add keeps auto ids unique
	 * within one list. Null until the first add.
	 */
	private Map<PROTECTION_POLICY_TYPE, List<WAFProtectionPolicy>> protectionPolicyMap;
	
	/**
	 * A record that fails with RuleException is logged with its NAME and POLICY_AUTO_ID and
	 * skipped, so the remaining records still load. A null from getInstance is skipped without
	 * logging. A duplicate id throws WAFAgentException and ends the loop, and policies added
	 * earlier stay in the store. When WAFCommonUtil.isValid rejects the collection, nothing is
	 * added.
	 */
	public void add(Collection<DataFormat> protectionPolicyDataCollection) throws WAFAgentException
	{
		if( WAFCommonUtil.isValid(protectionPolicyDataCollection) )
		{
			WAFProtectionPolicy protectionPolicy = null;
			
			for(DataFormat protectionPolicyData : protectionPolicyDataCollection)
			{
				try
				{
					protectionPolicy = WAFProtectionPolicy.getInstance(protectionPolicyData);
					
					if(protectionPolicy != null)
					{
						add(protectionPolicy);
					}
				} 
				catch (RuleException ex) 
				{
					LOGGER.log(Level.SEVERE, "Protection Policy {0} with id {1} initialization failed while loading from cache or on full fetch, due to exception : {2}, logging the exception and ingnoring the policy", new Object[]{protectionPolicyData.getString("NAME"), String.valueOf(protectionPolicyData.get("POLICY_AUTO_ID")),ex.getMessage()});
				}
			}
		}
	}
	
	public void add(WAFProtectionPolicy protectionPolicy) throws WAFAgentException
	{
		if(protectionPolicyMap == null)
		{
			protectionPolicyMap = new HashMap<>();
		}
		
		List<WAFProtectionPolicy> protectionPolicies = protectionPolicyMap.get(protectionPolicy.getProtectionPolicyType());
			
		if(protectionPolicies == null)
		{
			protectionPolicies = new ArrayList<>();
			
			protectionPolicyMap.put(protectionPolicy.getProtectionPolicyType(), protectionPolicies);
		}
		else if(protectionPolicies.stream().anyMatch(existingProtectionPolicy -> existingProtectionPolicy.getPolicyAutoId() == protectionPolicy.getPolicyAutoId()))
		{
			LOGGER.log(Level.SEVERE, "Cannot add policy as already exist. Policy Auto ID: {0}", protectionPolicy.getPolicyAutoId());
			
			throw new WAFAgentException(WAFAgentErrorCode.PROTECTION_POLICY_ADD_FAILED);
		}
		
		protectionPolicies.add(protectionPolicy);
	}
	
	/**
	 * Returns the stored list itself, so changes a caller makes to it change the store. Returns
	 * null when nothing is stored yet or no policy has this type.
	 */
	public List<WAFProtectionPolicy> getPolicies(PROTECTION_POLICY_TYPE protectionType)
	{
		if(protectionPolicyMap == null)
		{
			return null;
		}
		
		return protectionPolicyMap.get(protectionType);
	}
	
	/**
	 * A policy applies when its include list holds the API id as a decimal string. Otherwise it
	 * applies when it has an exclude list that lacks the id. For apiID 42 ("42"), include ["42"]
	 * matches and exclude ["7"] matches. Include ["7"] with no exclude list does not match, and a
	 * policy with neither list never matches. Returns null only when the type has no list;
	 * otherwise the result may be empty.
	 */
	public List<WAFProtectionPolicy> getPolicies(PROTECTION_POLICY_TYPE protectionType, long apiID)
	{
		List<WAFProtectionPolicy> protectionPolicies = getPolicies(protectionType);
		
		if(protectionPolicies == null)
		{
			return null;
		}
		
		List<WAFProtectionPolicy> apiPolicies = new ArrayList<>(0);
		
		String apiIdentifier = String.valueOf(apiID);
		
		for(WAFProtectionPolicy protectionPolicy : protectionPolicies)
		{
			if(protectionPolicy.getAPIIncludeList() != null && protectionPolicy.getAPIIncludeList().contains(apiIdentifier))
			{
				apiPolicies.add(protectionPolicy);
			}
			else if(protectionPolicy.getAPIExcludeList() != null && !protectionPolicy.getAPIExcludeList().contains(apiIdentifier) )
			{
				apiPolicies.add(protectionPolicy);
			}
		}
		
		return apiPolicies;
	}
	
	/**
	 * Never returns null; the collection is empty before any add. Order follows HashMap iteration
	 * over types, then insertion order within each type.
	 */
	public Collection<DataFormat> getData(FormatFactory formatter)
	{
		Collection<DataFormat> protectionPoliciesData = new ArrayList<>();
		
		if(protectionPolicyMap != null)
		{
			for(List<WAFProtectionPolicy> protectionPolicies : protectionPolicyMap.values())
			{
				for(WAFProtectionPolicy protectionPolicy : protectionPolicies)
				{
					protectionPoliciesData.add(protectionPolicy.getData(formatter));
				}
			}
		}
		
		return protectionPoliciesData;
	}
}
