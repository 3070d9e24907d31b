/*
 * Request wrapper that carries the V0 agent and controls how form body parameters reach the WAF
 * and the application. The public parsed-body view is empty, yet WAF validation of BODY_PARAM
 * still gets the inherited parsed map. The validated body map is filled lazily from that same map
 * rather than from what validation hands back.
 */
package com.zoho.waf.internal;

import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.validator.ParsedObject;
import com.zoho.waf.plugin.servlet.WAFRequestWrapper;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityRequestWrapper extends WAFRequestWrapper
{
    private WAFAgentV0 wafAgentV0;
    public SecurityRequestWrapper(HttpServletRequest request)
    {
        super(request);
    }

    public SecurityRequestWrapper(HttpServletRequest request, HttpServletResponse response)
    {
        super(request, response);
    }
    
    void setWafAgentV0(WAFAgentV0 wafAgentV0) {
        this.wafAgentV0 = wafAgentV0;
    }
    
    public WAFAgentV0 getWafAgentV0() {
        return wafAgentV0;
    }
    
    @Override
    protected ParsedObject getParsedComponentValue(HttpRequestDefinition.HTTP_REQUEST_COMPONENT httpComponent) {
        // Reads the inherited map directly, because this class's getParsedBodyParameterMap returns
        // an empty map.
        if(httpComponent == HttpRequestDefinition.HTTP_REQUEST_COMPONENT.BODY_PARAM) {
             return new ParsedObject(super.getParsedBodyParameterMap());
        }
        return super.getParsedComponentValue(httpComponent);
    }

    @Override
    public void setValidatedBodyParameters(Object value)
    {
        // The value is ignored, so the validated body map comes only from
        // initValidatedBodyParameters.
        return;
    }
    
    @Override
    public Map<String, String[]> getParameterMap()
    {
        initValidatedBodyParameters();
        return super.getParameterMap();
    }

    @Override
    public String[] getParameterValues(String paramName)
    {
        initValidatedBodyParameters();
        return super.getParameterValues(paramName);
    }
    
    @Override
    public Map<String, String[]> getBodyParameterMap() {
        initValidatedBodyParameters();
        return super.getBodyParameterMap();
    }
    
    @Override
    public Map<String, String[]> getParsedBodyParameterMap() {
        return Collections.emptyMap();
    }

    private void initValidatedBodyParameters()
    {
        // Fills the map on the first parameter read and leaves an already set map as it is.
        if(validatedBodyParameterMap == null) {
            super.setValidatedBodyParameters(super.getParsedBodyParameterMap());
        }
    }
}
