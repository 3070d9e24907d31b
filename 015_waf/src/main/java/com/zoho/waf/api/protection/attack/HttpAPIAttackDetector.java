/*
 * Runs an attack detection rule over an HTTP API request and reports each match as an
 * HttpAPIAttack. detect validates the whole request against the rule and turns engine failures
 * into API exceptions. On a match it hands each sub-result to handleMatchedAttackSignatureResult,
 * which walks the per-component results and calls attackDetected for each payload found. newEvent,
 * using the event name chosen in newInstance, labels the resulting AppAPIAccessEvent.
 */
package com.zoho.waf.api.protection.attack;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.attack.protection.AttackDetection;
import com.zoho.waf.core.attack.protection.AttackDetector;
import com.zoho.waf.core.event.AppAPIAccessEvent;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.MapCollectionRule;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.RuleSet;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.type.def.KeyValuePairDefinition;
import com.zoho.waf.core.type.def.StringDefinition;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpAPIAttackDetector extends AttackDetector<AppAPIAccessEvent>
{
    private static final Logger LOGGER = Logger.getLogger(HttpAPIAttackDetector.class.getName());
    
    protected HttpAPIDefinition inputAPI;
    private String eventName;
    
    public HttpAPIAttackDetector(WAFAgentProxy agentProxy, AttackDetection attackDetection, HttpAPIDefinition apiDefinition, String eventName)
    {
        // A taint tracker is passed to the base detector only when the agent has attack taint
        // enabled; otherwise the base detector receives null.
        super(agentProxy.isAttackTaintEnabled()?agentProxy.getAttackTaintTracker():null,attackDetection);
        this.inputAPI = apiDefinition;
        this.eventName = eventName;
    }
    
    public String getEventName(){
        return eventName;
    }
    
    
    @Override
    public void detect() throws APIValidationException, RuleException, APIParseException{
        Rule attackSignature = attackDetection.getDetectionRule();
        ValidationResult result;
        try {
            // Validation covers the whole request and can fail in two ways. Both are logged with
            // path, method and remote address and rethrown with the cause kept.
            result = Validator.validate(attackSignature, inputAPI);
        } catch (ParseException e) {
            LOGGER.log(Level.SEVERE, "Request Parsing failed. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[]{inputAPI.getPath(), inputAPI.getMethod(), inputAPI.getRemoteAddr()});
            throw new APIParseException(ParseErrorCode.REQUEST_PARSING_FAILED, e);
        } catch (ValidationException e) {
            LOGGER.log(Level.SEVERE, "Request Validation failed. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[]{inputAPI.getPath(), inputAPI.getMethod(), inputAPI.getRemoteAddr()});
            throw new APIValidationException(APIValidationErrorCode.ATTACK_DETECTION_FAILED, e);
        }

        if (result.isMatched()) {
            // A RuleSet carries one collection result per member rule, and each of these is
            // handled in turn, while a single rule's result is handled directly. Only the overall
            // match is checked here; each handled result's components are filtered by their own
            // match flags.
            if (attackSignature instanceof RuleSet) {
                result.getCollectionRuleResults().stream().forEach(this::handleMatchedAttackSignatureResult);
            } else {
                handleMatchedAttackSignatureResult(result);
            }
        }
    }
    
    private void handleMatchedAttackSignatureResult(ValidationResult result){
        // Only components whose own result matched are reported.
        for(Map.Entry<Component, ValidationResult> resultEntry : result.getComponentResults().entrySet()) {
            Component component = resultEntry.getKey();
            ValidationResult validationResult = resultEntry.getValue();
            if(validationResult.isMatched()) {
                if(component == HttpRequestDefinition.HTTP_REQUEST_COMPONENT.PARAM 
                        || component == HttpRequestDefinition.HTTP_REQUEST_COMPONENT.QUERY_PARAM
                        || component == HttpRequestDefinition.HTTP_REQUEST_COMPONENT.BODY_PARAM
                        || component == HttpRequestDefinition.HTTP_REQUEST_COMPONENT.HEADER){
                    // Key-value components report one attack per matched value
                    if(validationResult.getRule() instanceof MapCollectionRule) {
                        // Key-value components are broken down only when matched by a
                        // MapCollectionRule; any other rule type on these components reports no
                        // attack. Each matched entry is a KeyValuePairDefinition whose value is a
                        // String array.
                        for(ValidationResult mapResult : validationResult.getCollectionRuleResults()) {
                            if(mapResult.isMatched()){
                                KeyValuePairDefinition keyValueDef = ((KeyValuePairDefinition) mapResult.getValidatedObject());
                                // Produces one attack per value under the key. For example, query
                                // parameter id matched with values 1 and 2 gives two attacks, each
                                // carrying id as its component name.
                                for(String value : (String[]) keyValueDef.getValue()) {
                                    HttpAPIAttack httpAPIAttackPayLoad = new HttpAPIAttack(getAttackMeta(), value , inputAPI, (HttpRequestDefinition.HTTP_REQUEST_COMPONENT)component, (String)keyValueDef.getKey());
                                    attackDetected(httpAPIAttackPayLoad);
                                }
                            }
                        }
                    }
                } else {
                    // Other components report a single attack. Its payload is the validated string
                    // when the validated object is a StringDefinition with a non-null value, and
                    // null otherwise.
                    String payload = null;
                    if(validationResult.getValidatedObject() instanceof StringDefinition) {
                        Object value = ((StringDefinition)validationResult.getValidatedObject()).getValue();
                        if(value!=null) {
                            payload = value.toString();
                        }
                    }
                    HttpAPIAttack httpAPIAttackPayLoad = new HttpAPIAttack(getAttackMeta(), payload , inputAPI, (HttpRequestDefinition.HTTP_REQUEST_COMPONENT)component);
                    attackDetected(httpAPIAttackPayLoad);
                }
            }
        }
    }
    
    @Override
    protected AppAPIAccessEvent newEvent() {
        return new AppAPIAccessEvent(getEventName(), inputAPI);
    }

    /**
     * Maps the attack type to its event name. Any attack type not listed leaves the name null but
     * still creates a detector.
     */
    public static HttpAPIAttackDetector newInstance(WAFAgentProxy agentProxy, AttackDetection attackDetection, HttpAPIDefinition apiDefinition){
        String eventName = null;
        
        switch(attackDetection.getAttackMeta()) {
            case PATH_TRAVERSAL:
                eventName = "Path Traversal Attempt";
                break;
            case SQL_INJECTION:
                eventName = "SQL Injection Attempt";  
                break;
            case SERVER_SIDE_REQUEST_FORGERY:
                eventName = "SSRF Attempt";  
                break;
            case CROSS_SITE_SCRIPTING:
                eventName = "XSS Attempt";  
                break;
            case CODE_INJECTION:
                eventName = "Code Injection Attempt";  
                break;
            case OS_COMMAND_INJECTION:
                eventName = "OS Command Injection Attempt";
                break;
            default:
                break;
        }
        return new HttpAPIAttackDetector(agentProxy, attackDetection, apiDefinition, eventName);
    }
}
