/*
 * Runs remote-IP protection policies against an HTTP API definition, portal policies first, then
 * app policies. Every policy that is enabled and not expired gets its own validator, and the first
 * ProtectionPolicyException thrown stops all remaining checks.
 */
package com.zoho.waf.agent.protection.policy;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.error.ProtectionPolicyException;
import com.zoho.waf.agent.http.HttpAccessTracker;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;

import java.util.List;

public class WAFPortalAppProtectionPolicyValidator {
	
	private final WAFAgentProxy agentProxy;
	
	private HttpAccessTracker tracker;
	
	public WAFPortalAppProtectionPolicyValidator(WAFAgentProxy agentProxy, HttpAccessTracker tracker) {
		this.agentProxy = agentProxy;
		this.tracker = tracker;
	}

	public void validate(TypeDefinition definition) throws ProtectionPolicyException {
		// Any other definition type passes without checks.
		if(definition instanceof HttpAPIDefinition) {
			HttpAPIDefinition apiDefinition = (HttpAPIDefinition) definition;
			List<WAFProtectionPolicy> portalProtectionPolicies = agentProxy.getWAFPortal().getProtectionPolicy(WAFProtectionPolicy.PROTECTION_POLICY_TYPE.REMOTE_IP);
			validateProtectionPolicies(portalProtectionPolicies, apiDefinition);
			List<WAFProtectionPolicy> appProtectionPolicies = agentProxy.getWAFApp().getAppProtectionPolicy(WAFProtectionPolicy.PROTECTION_POLICY_TYPE.REMOTE_IP);
			validateProtectionPolicies(appProtectionPolicies, apiDefinition);
			
		}
	}
	
	private void validateProtectionPolicies(List<WAFProtectionPolicy> protectionPolicies, HttpAPIDefinition apiDefinition) throws ProtectionPolicyException {
		// A null list means no policies of that kind and is skipped.
		if(protectionPolicies != null) {
			for(WAFProtectionPolicy protectionPolicy : protectionPolicies) {
				if(protectionPolicy.isEnabled() && !protectionPolicy.isExpired()) {
					WAFProtectionPolicyValidator validator = WAFProtectionPolicyValidator.getInstance(agentProxy, protectionPolicy, tracker, apiDefinition);
					validator.validate();
				}
			}
		}
	}
}
