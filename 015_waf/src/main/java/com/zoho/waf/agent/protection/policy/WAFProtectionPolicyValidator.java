/*
 * Base for per-request policy checks. It holds the agent proxy, the access tracker and the API
 * request for subclasses, and validate reports a violation by throwing ProtectionPolicyException.
 * getInstance picks the concrete validator from the policy's type.
 */
package com.zoho.waf.agent.protection.policy;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.error.ProtectionPolicyException;
import com.zoho.waf.agent.http.HttpAccessTracker;
import com.zoho.waf.agent.protection.policy.WAFProtectionPolicy.PROTECTION_POLICY_TYPE;
import com.zoho.waf.api.type.HttpAPIDefinition;

public abstract class WAFProtectionPolicyValidator 
{
	protected WAFAgentProxy agentProxy;
	
	protected HttpAccessTracker tracker;
	
	protected HttpAPIDefinition apiRequest;
	
	public WAFProtectionPolicyValidator(WAFAgentProxy agentProxy, HttpAccessTracker tracker, HttpAPIDefinition apiDefinition)
	{
		this.agentProxy = agentProxy;
		
		this.tracker = tracker;
		
		this.apiRequest =apiDefinition;
	}
	
	public HttpAPIDefinition getAPIRequest()
	{
		return apiRequest;
	}
	
	public abstract void validate() throws ProtectionPolicyException;
	
	/**
	 * Only REMOTE_IP has a validator; any other type returns null, so callers must check. The cast
	 * requires REMOTE_IP policies to be WAFRemoteIPProtectionPolicy instances.
	 */
	public static WAFProtectionPolicyValidator getInstance(WAFAgentProxy agentProxy, WAFProtectionPolicy protectionPolicy, HttpAccessTracker tracker, HttpAPIDefinition apiDefinition)
	{
		PROTECTION_POLICY_TYPE type = protectionPolicy.getProtectionPolicyType();
		
		switch(type)
		{
			case REMOTE_IP:
					
				return new WAFRemoteIPProtectionPolicyValidator(agentProxy, (WAFRemoteIPProtectionPolicy) protectionPolicy, tracker,apiDefinition);
				
			default:
				return null;
		}
	}
	
}
