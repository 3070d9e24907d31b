/*
 * Body-parameter form of the common parameter validator: it gives the shared checks the API's body
 * parameter rules, and sends mandatory names, learned rules and validated values to the
 * body-specific members of the API rule and the request definition. Passing true makes the final
 * common-parameter occurrence pass run whatever the agent's body validation setting is.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.type.HttpAPIDefinition;

import java.util.Map;
import java.util.TreeSet;

public class HttpRequestBodyParamValidator extends HttpRequestCommonParamValidator {

    HttpRequestBodyParamValidator(final WAFAgentProxy agentProxy, final HttpAPIDefinition inputAPIDefinition, final WAFAppHttpAPI httpAPI, final Map<String, String[]> parameterMap) {
        super(agentProxy, inputAPIDefinition, httpAPI, parameterMap, httpAPI.getBodyParamRuleLookup(), true);
    }

    @Override
    protected void addLearnedParameterRule(WAFAppHttpAPIParam learnedParam) {
        this.httpAPI.addLearnedBodyParamRule(learnedParam);        
    }

    @Override
    protected TreeSet<String> getMandatoryParams() {
        return this.httpAPI.getMandatoryBodyParams();
    }

    @Override
    protected void addValidatedParam(String paramName, String paramValue) {
        this.inputAPIDefinition.addValidatedBodyParam(paramName, paramValue);
    }

    @Override
    protected boolean isValidated(String paramName) {
        return this.inputAPIDefinition.isBodyParamValidated(paramName);
    }
}
