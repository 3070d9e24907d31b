/*
 * Checks every parameter in a request map against an API's rules: first a rule matched by name,
 * then a common parameter rule, then the rule's value rule, failing on the first problem with an
 * APIValidationException or APIParseException. A parameter without a value rule is learned as a
 * new rule when API discovery is on, and rejected as extra when it is off. With discovery off,
 * validate then checks that the mandatory names seen equal the configured ones. When the
 * occurrence flag is set, it also checks each common parameter's mandatory and minimum-occurrence
 * limits across the whole request. Subclasses decide which mandatory list, learned-rule store and
 * validated-value store are used.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.pii.PIIException;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class HttpRequestCommonParamValidator extends HttpRequestComponentValidator {
	
	private final static Logger LOGGER = Logger.getLogger(HttpRequestCommonParamValidator.class.getName());
	private Map<String, String[]> parameterMap;
    private HttpComponentRuleLookup parameterRuleLookup;
    /**
     * When true, validate ends with a pass over the aggregated common parameters. The
     * five-argument constructor sets it to the inverse of the agent's body validation flag, and
     * the six-argument one replaces that value.
     */
    private boolean validateCommonParamOccurrance;

    HttpRequestCommonParamValidator(final WAFAgentProxy agentProxy, final HttpAPIDefinition inputAPIDefinition, final WAFAppHttpAPI httpAPI, final Map<String, String[]> parameterMap, final HttpComponentRuleLookup componentRuleLookup) {
		super(agentProxy, inputAPIDefinition, httpAPI);
		this.parameterMap = parameterMap;
        this.parameterRuleLookup = componentRuleLookup;
        this.validateCommonParamOccurrance = !agentProxy.isBodyValidationEnabled();
	}

    /**
     * Chains to the other constructor first, so the agent-derived default is set and then
     * overwritten.
     */
    HttpRequestCommonParamValidator(final WAFAgentProxy agentProxy, final HttpAPIDefinition inputAPIDefinition, final WAFAppHttpAPI httpAPI, final Map<String, String[]> parameterMap, final HttpComponentRuleLookup componentRuleLookup, boolean validateCommonParamOccurrance) {
        
        this(agentProxy, inputAPIDefinition, httpAPI, parameterMap, componentRuleLookup);
        this.validateCommonParamOccurrance = validateCommonParamOccurrance; 
    }

	@Override
	void validate() throws APIValidationException, APIParseException, RuleException {
		TreeSet<String> validatedMandatoryParam = new TreeSet<>();
		for(Map.Entry<String, String[]> paramEntry : parameterMap.entrySet()) {
			String paramName = paramEntry.getKey();
			String[] paramValues = paramEntry.getValue();
            // Parameters the subclass reports as already validated are skipped entirely, including
            // their occurrence and value checks.
            if(isValidated(paramName)) {
                continue;
            }
			WAFAppHttpAPIParam paramRule = parameterRuleLookup.getByName(paramName);

			if(paramRule != null) {
				// The occurrence limits below are applied to the array returned by split with the
				// rule's separator, not to the raw values.
				paramValues = split(paramValues, paramRule.getSplitSeparator());
				int paramValueSize = paramValues.length;
				// Only rules found by name count toward the mandatory comparison at the end;
				// common-rule matches add nothing here.
				if(paramRule.isMandatory() && paramRule.getName() != null) {
					validatedMandatoryParam.add(paramRule.getName());
				}
				// A bound of -1 means no limit. For example, with min 2 and max 3, one value fails
				// the minimum and four values fail the maximum.
				if(paramRule.getMinOccurrence() != -1 && paramValueSize < paramRule.getMinOccurrence()) {
					LOGGER.log(Level.SEVERE, "Parameter {0} has count less than minimum requirement", paramName);
					throw new APIValidationException(APIValidationErrorCode.PARAMETER_MIN_OCCURRENCE_FAILED);
				} 
				if(paramRule.getMaxOccurrence() != -1 && paramValueSize > paramRule.getMaxOccurrence()) {
					LOGGER.log(Level.SEVERE, "Parameter {0} has count more than maximum requirement", paramName);
					throw new APIValidationException(APIValidationErrorCode.PARAMETER_MAX_OCCURRENCE_FAILED);
				}
			} else if((paramRule = httpAPI.getCommonParamRule(paramName)) != null) {
				paramValues = split(paramValues, paramRule.getSplitSeparator());
				int paramValueSize = paramValues.length;
				if(inputAPIDefinition.getQueryParameterValues(paramName) != null) {
					paramValueSize += inputAPIDefinition.getQueryParameterValues(paramName).length;
				}
				if (paramRule.getMaxOccurrence() != -1 && paramValueSize > paramRule.getMaxOccurrence()) {
					LOGGER.log(Level.SEVERE, "Parameter {0} has count more than maximum requirement", paramName);
					throw new APIValidationException(APIValidationErrorCode.PARAMETER_MAX_OCCURRENCE_FAILED);
				}
			}
			// Every value must match the value rule, and the first non-match rejects the request.
			// Values are recorded one at a time, so those before a failure are already recorded.
			if(paramRule != null && paramRule.getValueRule() != null) {
				for(String paramValue : paramValues) {
					ValidationResult result;
                    try {
                        result = Validator.validate(paramRule.getValueRule(), paramValue);
                    } catch (ParseException e) {
						LOGGER.log(Level.SEVERE, "Parameter Parsing failed. Http API : {0}, Method : {1}, Remote IP : {2}, Parameter : {3}", new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(), inputAPIDefinition.getRemoteAddr(), paramName });
						throw new APIParseException(ParseErrorCode.REQUEST_PARAMETER_PARSING_FAILED, e);
					} catch (ValidationException e) {
						LOGGER.log(Level.SEVERE, "Parameter Validation failed. Http API : {0}, Method : {1}, Remote IP : {2}, Parameter : {3}", new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(), inputAPIDefinition.getRemoteAddr(), paramName });
						throw new APIValidationException(APIValidationErrorCode.INVALID_HTTP_API_PARAMETER, e);
					}
					if (result.isMatched()) {
						addValidatedParam(paramName, paramValue);
                    } else {
						LOGGER.log(Level.SEVERE, "Invalid Parameter. Http API : {0}, Method : {1}, Remote IP : {2}, Parameter : {3}", new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(), inputAPIDefinition.getRemoteAddr(), paramName });
						throw new APIValidationException(APIValidationErrorCode.INVALID_HTTP_API_PARAMETER);
					}
				}
			} else {
				// Reached both for a parameter with no rule and for a rule without a value rule.
				// With discovery on, a rule is learned from the observed values, with PII types
				// when detection is enabled, the API's discovery time is stamped, and every value
				// is recorded as validated so the request passes.
				if(agentProxy.isApiDiscoveryEnabled()) {
					try {
                        WAFAppHttpAPIParam learnedParam;
                        if(agentProxy.isPIIDetectionEnabled()) {
                            learnedParam = new WAFAppHttpAPIParam(paramName, paramValues, agentProxy.getPIIDetector().detectPIITypes(paramValues));
                        } else {
                            learnedParam = new WAFAppHttpAPIParam(paramName, paramValues);
                        }
                        addLearnedParameterRule(learnedParam);
						this.httpAPI.setLastDiscoveredTime(System.currentTimeMillis());
                    } catch (RuleException | PIIException e) {
						LOGGER.log(Level.SEVERE, "App Http API Param discovery failed. Http API : {0}, Method : {1}, Remote IP : {2}, Parameter : {3}", new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(), inputAPIDefinition.getRemoteAddr(), paramName });
						throw new APIValidationException(APIValidationErrorCode.API_DISCOVERY_FAILED, e);
					}
                    Arrays.stream(paramValues).forEach(paramValue -> addValidatedParam(paramName, paramValue));
				} else {
					LOGGER.log(Level.SEVERE, "Parameter protection is not found. Http API : {0}, Method : {1}, Remote IP : {2}, Parameter : {3}", new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(), inputAPIDefinition.getRemoteAddr(), paramName });
					throw new APIValidationException(APIValidationErrorCode.HTTP_API_EXTRA_PARAMETER);
				}
			}
		}
		// With discovery on, neither the mandatory nor the occurrence checks run.
		if(!agentProxy.isApiDiscoveryEnabled()) {
			// TreeSet equality means the mandatory names seen must match the configured set
			// exactly; a null configured set skips the check.
			if(getMandatoryParams() != null && !validatedMandatoryParam.equals(getMandatoryParams())) {
				LOGGER.log(Level.SEVERE, "Mandatory parameter is missing in the request");
				throw new APIValidationException(APIValidationErrorCode.MISSING_MANDATORY_PARAMETER);
			}
            if (validateCommonParamOccurrance) {
                // Counts use the request definition's parameter values for each name rather than
                // this map. A missing mandatory parameter fails, a present one under its minimum
                // fails, and the maximum is not rechecked here.
                for (Map.Entry<String, WAFAppHttpAPIParam> param : httpAPI.getAggregatedCommonParamMap().entrySet()) {
                    String[] paramValues = inputAPIDefinition.getParameterValues(param.getKey());
                    if (paramValues == null) {
                        if (param.getValue().isMandatory()) {
                            LOGGER.log(Level.SEVERE, "Mandatory parameter {0} is missing in the request", param.getKey());
                            throw new APIValidationException(APIValidationErrorCode.MISSING_MANDATORY_PARAMETER);
                        }
                        continue;
                    }
                    if (param.getValue().getMinOccurrence() != -1 && paramValues.length < param.getValue().getMinOccurrence()) {
                        LOGGER.log(Level.SEVERE, "Parameter {0} has count less than minimum requirement", param.getKey());
                        throw new APIValidationException(APIValidationErrorCode.PARAMETER_MIN_OCCURRENCE_FAILED);
                    }
                }
            }
        }
	}

    /**
     * Hooks that bind the shared checks to one parameter location: the mandatory names, where
     * learned rules go, where validated values are stored, and how earlier validation is detected.
     */
    protected   abstract TreeSet<String>getMandatoryParams();

    protected abstract void addLearnedParameterRule(WAFAppHttpAPIParam learnedParam);

    protected abstract void addValidatedParam(String paramName, String paramValue);

    protected abstract boolean isValidated(String paramName);

}
