/*
 * Checks one HTTP API request against the rule sets of the ingress protection policies, one
 * request component at a time, and runs a rule's actions once every component it is configured on
 * has been checked and matched. Each call to validateComponent records the component, asks each
 * policy's rule-set validator for matching rules, acts on matches that are already complete,
 * re-checks the current component for rules left pending by earlier calls, and then stores the
 * still-incomplete new matches as pending. Pending rules sit in activeRules with their owning
 * policy in activeRulePolicyIds, and a pending rule is dropped when a later component does not
 * match. Actions record stats, events and live attacks through the agent proxy and the access
 * tracker, and a BLOCK action in active mode also calls the block action itself.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.agent.attack.LiveAttack;
import com.zoho.waf.agent.attack.LiveAttackQueue;
import com.zoho.waf.agent.http.HttpAPIAccessTracker;
import com.zoho.waf.agent.stats.HttpAPIAttackStat;
import com.zoho.waf.agent.stats.WAFAgentStats;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.attack.AttackMeta;
import com.zoho.waf.core.event.AppAPIAccessEvent;
import com.zoho.waf.core.event.WAFOrgEvent;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleEngineManager;
import com.zoho.waf.core.rule.RuleSet;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.rule.WAFProtectionPolicy;
import com.zoho.waf.core.rule.action.Action;
import com.zoho.waf.core.rule.action.BlockAction;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.validator.RuleSetValidator;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.ValueValidator;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.util.StringUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpAPICustomProtectionValidator {
	
	private static final Logger LOGGER = Logger.getLogger(HttpAPICustomProtectionValidator.class.getName());
    private static final String HTTP_API_ATTACK_EVENT_NAME = "Http API Attack";
    
    private final WAFAgentProxy agentProxy;
    private final Collection<WAFProtectionPolicy> ingressPolicies;    
	/**
	 * Rules that matched on at least one component but still wait for other configured components,
	 * each with the result collected so far; an entry is removed once acted on or when a later
	 * component does not match.
	 */
	private final Map<Rule, ValidationResult> activeRules;
	/**
	 * Owning policy id of each pending rule, so validateActiveRules re-checks only the rules of
	 * the policy being processed.
	 */
	private final Map<Rule, Long> activeRulePolicyIds;
	private final HttpAPIDefinition inputHttpAPI;
	/**
	 * Every component passed to validateComponent on this instance, shared by all policies;
	 * isAllComponentValidated compares a rule's configured components against it.
	 */
	private final Set<HttpRequestDefinition.HTTP_REQUEST_COMPONENT> validatedComponents;   
	private final HttpAPIAccessTracker httpAPIAccessTracker;
	 
	public HttpAPICustomProtectionValidator(WAFAgentProxy agentProxy, HttpAPIDefinition inputHttpAPI, HttpAPIAccessTracker httpAPIAccessTracker, Collection<WAFProtectionPolicy> ingressPolicies) {
		
		this.agentProxy = agentProxy;		
		this.inputHttpAPI = inputHttpAPI;
		this.httpAPIAccessTracker = httpAPIAccessTracker;
		this.ingressPolicies = ingressPolicies;
		
		this.activeRules = new HashMap<>();			
		this.activeRulePolicyIds = new HashMap<>();
		this.validatedComponents = new HashSet<>();
	}
	
	/**
	 * Component order matters. Example: a ValueRule configured on components A and B that matches
	 * A stays pending after validateComponent(A); on validateComponent(B) it is re-checked against
	 * B, and if B matches too its actions run and it leaves activeRules, while a miss on B drops
	 * it without any action.
	 */
	public void validateComponent(HttpRequestDefinition.HTTP_REQUEST_COMPONENT httpRequestComponent) throws APIValidationException{ 
		validatedComponents.add(httpRequestComponent);		
				
		for (WAFProtectionPolicy policy : ingressPolicies) {			
			if(policy.getRuleSet() == null || policy.getRuleSet().getRules() == null) {				
				continue;
			}
			
			try {				
				RuleSet ruleSet = policy.getRuleSet();
				RuleEngineManager ruleEngineManager = WAFAgentRuleEngineManager.getInstance();

				RuleSetValidator validator = ruleEngineManager.getRuleSetValidatorInstance(ruleSet, inputHttpAPI);
				Map<Rule, ValidationResult> componentValidationResult = validator.validateComponent(httpRequestComponent);

				// Runs actions for matches that are already complete and removes them from the
				// map, so only incomplete matches are left to store as pending below.
				validateComponentResult(componentValidationResult, policy.getPolicyAutoId());
	
				// Runs before the new matches are added, so rules found for this component are not
				// validated against it a second time.
				validateActiveRules(httpRequestComponent, inputHttpAPI, policy.getPolicyAutoId());
							
	        	if(componentValidationResult.isEmpty() == false) {
	            	// The remaining matches still need other components; they are kept with their
	            	// policy id for later calls.
	            	activeRules.putAll(componentValidationResult);
	            	for (Rule activeRule : componentValidationResult.keySet()) {
	            		activeRulePolicyIds.put(activeRule, policy.getPolicyAutoId());
	            	}
	            }							
			}
			catch (ValidationException e) {
				// A ValidationException ends the loop: remaining policies are skipped and the
				// caller gets an APIValidationException with code
				// CUSTOM_PROTECTION_VALIDATION_FAILED.
				LOGGER.log(Level.SEVERE, "Custom protection validation failed for Component: {0}, Policy: {1}", new Object[]{httpRequestComponent, policy.getName()});
				throw new APIValidationException(APIValidationErrorCode.CUSTOM_PROTECTION_VALIDATION_FAILED, e);
			}
			catch(Throwable th) {				
				// Any other failure is only logged, and validation carries on with the next
				// policy.
				LOGGER.log(Level.SEVERE, "Rule validation failed. Policy Id: " + policy.getPolicyAutoId(), th);
			}			
		}				
	}
	
	/**
	 * Re-checks the current component for each pending rule of the given policy through the rule's
	 * own validator. A null result leaves the rule pending unchanged, a match adds the component
	 * result and fires the actions once all configured components are seen, and a non-match
	 * removes the rule.
	 */
	private void validateActiveRules(HttpRequestDefinition.HTTP_REQUEST_COMPONENT httpRequestComponent, HttpRequestDefinition requestDefinition, long policyAutoId) throws ValidationException {
		
		Iterator<Map.Entry<Rule, ValidationResult>> it = activeRules.entrySet().iterator();
		
		while(it.hasNext()) {
			Map.Entry<Rule, ValidationResult> entry = it.next();
			Rule rule = entry.getKey();			
			if (!Long.valueOf(policyAutoId).equals(activeRulePolicyIds.get(rule))) {
				continue;	//Rule belongs to another policy
			}

			try {
				// A validator that is not a ValueValidator raises ClassCastException, which the
				// Throwable handler below turns into dropping the rule.
				ValueValidator validator = (ValueValidator) rule.getRuleEngineManager().getValidatorInstance(rule, requestDefinition);
				ValidationResult result = validator.validateComponent(httpRequestComponent);
				
				if (result == null) {				
					continue;
				}
				
				if (result.isMatched()) {
					entry.getValue().addComponentResult(httpRequestComponent, result);
					
					if (isAllComponentValidated(rule)) {
						doActions(rule, entry.getValue(), policyAutoId);
						// Removal goes through the iterator, which lets entries leave activeRules
						// while the loop walks it.
						it.remove();
					}					
				}		
				else {			
					it.remove();	//Rule not Matched
				}							
			}
	    	catch(ValidationException ex) {
	    		// Rethrown instead of falling into the generic handler, so it reaches
	    		// validateComponent and aborts the request validation.
	    		throw ex;
	    	}
	    	catch(Throwable th) {
	    		it.remove();	//Removing the rule whose validation failed.	    		
	    		LOGGER.log(Level.SEVERE, "Rule validation failed. Rule Id: " +  rule.getRuleAutoId(), th);
	    	}			
		}				
	}	
	
	/**
	 * Fires actions for each fresh match whose configured components are all validated already and
	 * removes it from the caller's map, leaving only incomplete matches. A rule configured on a
	 * single component completes on the same call that matched it.
	 */
	private void validateComponentResult(Map<Rule, ValidationResult> componentValidationResult, long policyAutoId) throws ValidationException {
		if(componentValidationResult.isEmpty() == false) {							
			Iterator<Map.Entry<Rule, ValidationResult>> it = componentValidationResult.entrySet().iterator();				
						
			while(it.hasNext()) {
				Map.Entry<Rule, ValidationResult> entry = it.next();				
				Rule rule = entry.getKey();
				ValidationResult result = entry.getValue();
										
				if(isAllComponentValidated(rule)) {
					doActions(rule, result, policyAutoId);
					it.remove();
				}		
			}
		}		
	}

	/**
	 * True only for a ValueRule whose configured components are all in validatedComponents; any
	 * other rule type returns false, so validateComponentResult and validateActiveRules never act
	 * on it.
	 */
	private boolean isAllComponentValidated(Rule rule) throws ValidationException {
		if(rule instanceof ValueRule) {
			ValueRule valueRule = (ValueRule)rule;								
			
			if(validatedComponents.containsAll(valueRule.getRuleConfiguredComponents())) {
				return true;
			}
		}
		
		return false;	//TODO as on now only ValueRule is handled
	}
	
	/****
	 * Executes the true actions of a matched rule: BLOCK actions go through the block flow,
	 * EVENT actions track the attack as suspected.
	 ****/
	public void doActions(Rule rule, ValidationResult result, long policyAutoId) throws ValidationException {	
		// With a null action list nothing is recorded, and action types other than BLOCK and EVENT
		// are skipped. All actions of the rule share the one AttackMeta chosen by getAttackMeta.
		List<Action> actions = rule.getTrueActions();
		
		if(actions != null) {
			AttackMeta attackMeta = getAttackMeta(rule);		
			
			for(Action action : actions) {								
				if (action.getType() == Action.ACTION_TYPE.BLOCK) {
					doBlockAction(rule, attackMeta, (BlockAction) action, result, policyAutoId);										
				} else if (action.getType() == Action.ACTION_TYPE.EVENT) {
					WAFAPITransaction apiTransaction = WAFAPITransaction.getInstance();
					
					// The EVENT path records the attack as suspected, sends a MEDIUM-severity
					// event through trackSuspectedEvent with its blocked flag false, and marks the
					// tracker suspected; the request is not stopped here.
					trackAttack(rule, attackMeta, WAFStatus.suspected);
					
					AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent(HTTP_API_ATTACK_EVENT_NAME, inputHttpAPI, rule.getRuleAutoId(), policyAutoId);
					apiAccessEvent.attack(attackMeta, null, null, false);
					apiAccessEvent.setSeverity(WAFOrgEvent.SEVERITY_TYPE.MEDIUM);
										
					apiTransaction.trackSuspectedEvent(apiAccessEvent);
					
					httpAPIAccessTracker.suspected(attackMeta);
				}
			}		
		}			
	}
	
	/**
	 * Active mode records the attack as blocked, sends a HIGH-severity event, logs it and calls
	 * the block action. Otherwise it is recorded as allowed, the event gets CRITICAL severity, a
	 * live attack is queued and the tracker marks it allowed.
	 */
	private void doBlockAction(Rule rule, AttackMeta attackMeta, BlockAction blockAction, ValidationResult result, long policyAutoId) throws ValidationException {		
		boolean isBlockActiveMode = blockAction.isActiveMode();
		
		trackAttack(rule, attackMeta, isBlockActiveMode ? WAFStatus.blocked : WAFStatus.allowed);
		
		WAFAPITransaction apiTransaction = WAFAPITransaction.getInstance();    				
		AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent(HTTP_API_ATTACK_EVENT_NAME, inputHttpAPI, rule.getRuleAutoId(), policyAutoId);
		// The last argument flags the event as blocked only in active mode.
		apiAccessEvent.attack(attackMeta, null, null, isBlockActiveMode);			
    	apiAccessEvent.setSeverity(isBlockActiveMode ? WAFOrgEvent.SEVERITY_TYPE.HIGH : WAFOrgEvent.SEVERITY_TYPE.CRITICAL);					    	
    	
        apiTransaction.trackEvent(apiAccessEvent);
        
        if(!isBlockActiveMode) {
        	trackLiveAttack(rule, attackMeta, blockAction.getActivationDelayExpiry());        	
        	httpAPIAccessTracker.allowed(attackMeta);
        }
        else {
            LOGGER.log(Level.SEVERE, "Attack on Http API Access Blocked. Http API : {0}, Method : {1}, Remote IP : {2}, Attack Meta: {3}", 
					new Object[]{inputHttpAPI.getPath(), inputHttpAPI.getMethod(), inputHttpAPI.getRemoteAddr(), attackMeta});
            
            blockAction.doAction(inputHttpAPI, rule, result);         
        }
	}			 	
	
	/**
	 * Queues at most one LiveAttack per rule id while that id is in the proxy's notifiedAttacks
	 * map: putIfAbsent stores the expiry only for the first caller, and only that caller, seeing
	 * null, adds to the queue. Does nothing when the proxy has no queue.
	 */
	private void trackLiveAttack(Rule rule, AttackMeta attackMeta, long expiryTime) {
    	LiveAttackQueue liveAttackQueue = agentProxy.getLiveAttackQueue();
		
		if(liveAttackQueue != null) {			
			ConcurrentMap<Long, Long> notifiedAttacks = agentProxy.getNotifiedAttacks();

			Long existingValue = notifiedAttacks.putIfAbsent(rule.getRuleAutoId(), expiryTime);

			if(existingValue == null) {
				// The API id falls back to -1 when the tracker has no HTTP API rule.
				LiveAttack liveAttack = new LiveAttack(
											attackMeta, 
											httpAPIAccessTracker.getHttpAPIRule() != null ? httpAPIAccessTracker.getHttpAPIRule().getAPIId() : -1l, 
											rule.getRuleAutoId(), 
											httpAPIAccessTracker.getApiDefinition().getRemoteAddr(), 
											System.currentTimeMillis());
				
				liveAttackQueue.add(liveAttack);	
			}						
		}    	
    }	
    
    /**
     * Adds one HttpAPIAttackStat with the given status when the proxy has agent stats; path,
     * method and action param come from the tracker's HTTP API rule and stay null without one.
     */
    private void trackAttack(Rule rule, AttackMeta attackMeta, WAFStatus status) {
    	WAFAgentStats agentStats = agentProxy.getAgentStats();
		
		if(agentStats != null) {	
			String path = null;
			String method = null;
			String actionParam = null;
			
			WAFAppHttpAPI httpAPIRule = httpAPIAccessTracker.getHttpAPIRule();
			
			if(httpAPIRule != null) {
				path = httpAPIRule.getPath();
				method = httpAPIRule.getMethod();
				
				// The action param is set only when both name and value exist, built by
				// StringUtil.combineStrings with the "=" separator.
				if(httpAPIRule.getActualActionParamName() != null && httpAPIRule.getActualActionParamValue() != null) {
					actionParam = StringUtil.combineStrings("=", httpAPIRule.getActualActionParamName(), httpAPIRule.getActualActionParamValue());
				}				
			}
			
			HttpAPIAttackStat httpAPIAttackStat = new HttpAPIAttackStat(path, method, actionParam, rule.getRuleAutoId(), attackMeta, status);
			agentStats.addHttpAPIAttackStat(httpAPIAttackStat);
		}    	
    }
    
    /**
     * Only the first listed attack is used; a rule whose attack list is null or empty is reported
     * as AttackMeta.OTHERS.
     */
    private AttackMeta getAttackMeta(Rule rule) {
		if (rule.getAttacks() == null || rule.getAttacks().isEmpty()) {
			return AttackMeta.OTHERS;
		}
		
		return (AttackMeta) rule.getAttacks().get(0);
	}  
}
