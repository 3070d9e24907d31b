/*
 * Checks a request's remote address against a remote IP policy's rules and either blocks it by
 * throwing ProtectionPolicyException or records a suspected event. validate exempts agent-scoped
 * paths and, when the policy allows it, internal addresses. It then runs each enabled, unexpired
 * rule through validateIPRule. Rules with an ALLOW action return whether they matched. If at least
 * one such rule returns a result and none matched, the request is blocked as NOT_AN_ALLOWED_IP.
 * Rules with other actions call doAction directly on a match, and doAction throws only for BLOCK
 * outside learning mode.
 */
package com.zoho.waf.agent.protection.policy;

import static com.zoho.waf.agent.error.ProtectionPolicyException.ProtectonPolicyErrorCode.ANONYMOUS_ACCESS;
import static com.zoho.waf.agent.error.ProtectionPolicyException.ProtectonPolicyErrorCode.BLACKLISTED_IP;
import static com.zoho.waf.agent.error.ProtectionPolicyException.ProtectonPolicyErrorCode.BOT_ACCESS;
import static com.zoho.waf.agent.error.ProtectionPolicyException.ProtectonPolicyErrorCode.MALICIOUS_ACCESS;
import static com.zoho.waf.agent.error.ProtectionPolicyException.ProtectonPolicyErrorCode.NOT_AN_ALLOWED_IP;
import static com.zoho.waf.agent.error.ProtectionPolicyException.ProtectonPolicyErrorCode.PROXY_ACCESS;
import static com.zoho.waf.agent.error.ProtectionPolicyException.ProtectonPolicyErrorCode.TOR_ACCESS;
import static com.zoho.waf.core.rule.action.Action.ACTION_TYPE.BLOCK;
import static com.zoho.waf.core.rule.action.Action.ACTION_TYPE.EVENT;

import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.core.type.IP;
import com.zoho.waf.agent.error.ProtectionPolicyException;
import com.zoho.waf.agent.error.ProtectionPolicyException.ProtectonPolicyErrorCode;
import com.zoho.waf.agent.http.HttpAccessTracker;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.event.AppAPIAccessEvent;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.IPRule;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.action.Action;
import com.zoho.waf.core.rule.action.Action.ACTION_TYPE;
import com.zoho.waf.core.validator.ValueValidator;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.util.constant.AppConstant;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFRemoteIPProtectionPolicyValidator extends WAFProtectionPolicyValidator 
{
	private static final Logger LOGGER = Logger.getLogger(WAFRemoteIPProtectionPolicyValidator.class.getName());
	
	private WAFRemoteIPProtectionPolicy remoteIPProtectionPolicy;
	
	public WAFRemoteIPProtectionPolicyValidator( WAFAgentProxy agentProxy, WAFRemoteIPProtectionPolicy remoteIPProtectionPolicy, HttpAccessTracker tracker, HttpAPIDefinition apiDefinition)
	{
		super(agentProxy, tracker, apiDefinition);
		
		this.remoteIPProtectionPolicy = remoteIPProtectionPolicy;
	}

	@Override
	public void validate() throws ProtectionPolicyException 
	{
		String remoteAddr = apiRequest.getRemoteAddr();
		
		IP ip = new IP(remoteAddr);
		
		// The agent's own URLs skip every rule, including the internal-address exemption below.
		if( AppConstant.AGENT_SCOPED_URLS.isAgentUrl(apiRequest.getPath()) )
		{
			return;
		}
		
		if( remoteIPProtectionPolicy.allowInternal() && ip.isInternal() )
		{
			return;
		}
		
		List<Rule> remoteIPProtectionRules = remoteIPProtectionPolicy.getPolicyRules();
		
		if( remoteIPProtectionRules != null )
		{
			// Three states: null means no ALLOW rule returned a result, so nothing is blocked;
			// false means at least one returned and none matched; true means one matched.
			Boolean result = null;
			
			Boolean ipRuleResult = null;
			
			for(Rule remoteIPProtectionRule : remoteIPProtectionRules)
			{
				if( remoteIPProtectionRule.isEnabled() && !remoteIPProtectionRule.isExpired() )
				{
					// Assumes every rule in a remote IP policy is an IPRule.
					ipRuleResult = validateIPRule((IPRule) remoteIPProtectionRule, ip);
					
					if(ipRuleResult == null)
					{
						continue;
					}
					
					if(result == null)
					{
						result = false;
					}
					
					// The results are ORed, so one match keeps the result true. For example, ALLOW
					// rule A returns false and ALLOW rule B returns true: the result goes false,
					// then true, and the request passes.
					result = ipRuleResult || result;
					
					// With skipOthers, the first true result stops the loop, so later rules,
					// including blocking ones, are not run. Without it, every rule runs and a
					// later BLOCK rule can still throw.
					if(remoteIPProtectionPolicy.isSkipOthers() && result)
					{
						break;
					}
				}
			}
			
			if( result != null && !result )
			{
				// No single rule is responsible here, so the rule name is null and the id is -1.
				// In learning mode this only records a suspected event.
				doAction(NOT_AN_ALLOWED_IP, ip.toString(), BLOCK, null, -1L);
			}
		}
	}
	
	private Boolean validateIPRule(IPRule remoteIPProtectionRule, IP ip) throws ProtectionPolicyException
	{
		// Only the first action's type is used, for every doAction call below and for the ALLOW
		// decision.
		Action ruleAction = remoteIPProtectionRule.getActions().get(0);
		
		// The reputation flags are checked before the address match, whatever the action. With
		// BLOCK outside learning mode, the first matching flag throws and ends the method. With
		// EVENT, each matching flag records its own event. With ALLOW, doAction does nothing.
		if( remoteIPProtectionRule.isTOR() && ip.isTor()  ) 
		{
			doAction(TOR_ACCESS, ip.toString(), ruleAction.getType(), remoteIPProtectionRule.getName(), remoteIPProtectionRule.getRuleAutoId());
		}
		
		if( remoteIPProtectionRule.isMalicious() && ip.isMalicious() ) 
		{
			doAction(MALICIOUS_ACCESS, ip.toString(), ruleAction.getType(), remoteIPProtectionRule.getName(), remoteIPProtectionRule.getRuleAutoId());
		}
		
		if( remoteIPProtectionRule.isProxy() && ip.isProxy() ) 
		{
			doAction(PROXY_ACCESS, ip.toString(), ruleAction.getType(), remoteIPProtectionRule.getName(), remoteIPProtectionRule.getRuleAutoId());
		}
		
		if( remoteIPProtectionRule.isBot() && ip.isBot() ) 
		{
			doAction(BOT_ACCESS, ip.toString(), ruleAction.getType(), remoteIPProtectionRule.getName(), remoteIPProtectionRule.getRuleAutoId());
		}
		
		if( remoteIPProtectionRule.isAnonymous() && ip.isAnonymous() ) 
		{
			doAction(ANONYMOUS_ACCESS, ip.toString(), ruleAction.getType(), remoteIPProtectionRule.getName(), remoteIPProtectionRule.getRuleAutoId());
		}
		
		Boolean result = null;
		
		try
		{
			// result is still null here, so an internal-flagged rule always sets it from
			// ip.isInternal(). A false result skips the address match below, so the rule returns
			// false for an external address.
			if( (result == null || result) && remoteIPProtectionRule.isInternal() )
			{
				result = ip.isInternal();
			}
			
			if( result == null || result )
			{
				// -1 means unset. Precedence is IP group, then a single IPv4 address compared as a
				// long, then the rule's operator through ValueValidator. If none is set and the
				// rule is not internal-flagged, result stays null.
				if( remoteIPProtectionRule.getIPGroupID() != -1 )
				{
					result = agentProxy.getWAFPortal().ipGroupContains(remoteIPProtectionRule.getIPGroupID(), ip);
				} 
				else if( remoteIPProtectionRule.getIP() != -1 )
				{
					result =  remoteIPProtectionRule.getIP() == ip.getIPv4AsLong();
				}
				else if( remoteIPProtectionRule.getOperator() != null )
				{
					ValueValidator validator = new ValueValidator(remoteIPProtectionRule, ip);
					
					result =  validator.validateInput();
				}
			}
		} 
		catch (ValidationException | ParseException | RuleException e) 
		{
			// Failures are wrapped as PROTECTION_POLICY_VALIDATION_FAILED, so callers see the same
			// exception type used for a block and must look at the error code.
			throw new ProtectionPolicyException(ProtectonPolicyErrorCode.PROTECTION_POLICY_VALIDATION_FAILED, e);
		}
		
		// An ALLOW rule returns its match as its result. Any other rule that matches triggers
		// BLACKLISTED_IP with its own action type. Only ALLOW rules ever return non-null, so only
		// they count toward the allowance in validate.
		if(result != null)
		{
			if( ruleAction.getType() == ACTION_TYPE.ALLOW )
			{
				return  result;
			} 
			else if(result)
			{
				doAction(BLACKLISTED_IP, ip.toString(), ruleAction.getType(), remoteIPProtectionRule.getName(), remoteIPProtectionRule.getRuleAutoId());
			}
		}
		
		return null;
	}
	
	/**
	 * BLOCK outside "learning" mode logs, tracks a blocked event and throws, which stops
	 * validation. In learning mode BLOCK becomes a suspected event. EVENT always records a
	 * suspected event, and any other action type does nothing. The mode comparison is
	 * case-sensitive, and a null mode counts as not learning.
	 */
	private void doAction(ProtectonPolicyErrorCode errorCode, String remoteIP, ACTION_TYPE actionType, String ruleName, long ruleID) throws ProtectionPolicyException
	{
		String eventName = errorCode.toString();
		
		AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent(eventName, apiRequest);
		
		if(actionType == BLOCK)
		{
			if(!"learning".equals(remoteIPProtectionPolicy.getMode()))
			{
				LOGGER.log(Level.SEVERE, "Request blocked due to {0} with remote ip {1}.  Validated by policy {2}, with id {3} and rule {4} with id {5}",
    		               new Object[]{eventName, remoteIP, remoteIPProtectionPolicy.getName(), String.valueOf(remoteIPProtectionPolicy.getPolicyAutoId()), ruleName, String.valueOf(ruleID)});
				
				WAFAPITransaction.getInstance().trackBlockedEvent(apiAccessEvent);
    		        	
				throw new ProtectionPolicyException(errorCode);
			}
			else
			{
				LOGGER.log(Level.SEVERE, "Suspected request due to {0} with remote ip {1}. Validated by policy {2}, with id {3} and rule {4} with id {5}",
	    		                   new Object[]{eventName, remoteIP, remoteIPProtectionPolicy.getName(), String.valueOf(remoteIPProtectionPolicy.getPolicyAutoId()), ruleName, String.valueOf(ruleID)});
				
	            WAFAPITransaction.getInstance().trackSuspectedEvent(apiAccessEvent);
			}
		} 
		else if(actionType == EVENT) 
		{
			LOGGER.log(Level.SEVERE, "Suspected request due to {0} with remote ip {1}.  Validated by policy {2}, with id {3} and rule {4} with id {5}",
    		               new Object[]{eventName, remoteIP, remoteIPProtectionPolicy.getName(), String.valueOf(remoteIPProtectionPolicy.getPolicyAutoId()), ruleName, String.valueOf(ruleID)});
			
			WAFAPITransaction.getInstance().trackSuspectedEvent(apiAccessEvent);
		} 
	}
}
