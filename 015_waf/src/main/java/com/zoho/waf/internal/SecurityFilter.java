/*
 * Servlet filter that sets up the WAF agent from the filter configuration, then attaches an
 * optional version-0 agent that later travels with each wrapped request. init(FilterConfig) builds
 * the configuration and runs init(WAFAgentConfiguration), which registers the IAM authorization
 * provider and the logs transfer API and creates the SecurityFilterProperties that becomes
 * agentProxy. Only after that does it ask for the V0 agent, which needs that proxy. The properties
 * object is the shared state: it holds the V0 agent that getWrappedRequest copies onto each
 * request.
 */
package com.zoho.waf.internal;

import com.zoho.waf.agent.WAFAgentConfiguration;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.api.WAFAppAPIConfiguration;
import com.zoho.waf.api.auth.AuthorizationProviderRegistry;
import com.zoho.waf.api.http.WAFAppHttpAPIConfiguration;
import com.zoho.waf.api.type.APIDefinition;
import com.zoho.waf.core.event.transfer.WAFOrgEventTransferAPIRegistry;
import com.zoho.waf.internal.auth.IAMAuthenticationProvider;
import com.zoho.waf.internal.transferapi.ZohoLogsTransferAPI;
import com.zoho.waf.plugin.servlet.WAFFilter;

import java.util.logging.Level;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityFilter extends WAFFilter
{
    private SecurityFilterProperties securityFilterProperties;
    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {   
        try
        {
            ZohoAgentConfiguration agentConfiguration = new ZohoAgentConfiguration(filterConfig);
            
            // This must run before WAFAgentV0.getInstance, which receives the agentProxy that this
            // call assigns.
            init(agentConfiguration);
            
            WAFAgentV0 agentV0 = WAFAgentV0.getInstance(agentProxy, filterConfig);
            if(agentV0.isInitialised()) {
            	initWAFAgentV0(agentV0);
            }
        }
        catch (Exception e) {
            // Any setup failure, checked or not, stops filter startup as a ServletException.
            throw new ServletException(e);
        }
    }
    
    @Override
    public void init(WAFAgentConfiguration agentConfiguration) throws WAFAgentException
    {
        AuthorizationProviderRegistry.addAuthorizationProvider(new IAMAuthenticationProvider());
        WAFOrgEventTransferAPIRegistry.addOrgEventTransferAPI(new ZohoLogsTransferAPI());
        securityFilterProperties = new SecurityFilterProperties(agentConfiguration);
        agentProxy = securityFilterProperties;
    }

    @Override
    public SecurityRequestWrapper getWrappedRequest(ServletRequest servletRequest, ServletResponse servletResponse)
            throws ServletException
    {
        SecurityRequestWrapper requestWrapper = new SecurityRequestWrapper((HttpServletRequest)servletRequest, (HttpServletResponse)servletResponse);
        // The properties are null until init has run, and in that case the wrapper carries no V0
        // agent.
        if(securityFilterProperties != null)
        {
            requestWrapper.setWafAgentV0(securityFilterProperties.getAgentV0());
        }
        return requestWrapper;
    }

    protected void initWAFAgentV0(WAFAgentV0 agentV0) throws WAFAgentException {
        // Only one V0 agent is allowed per properties object; a second call fails instead of
        // replacing it.
        if(securityFilterProperties.getAgentV0() != null) {
            LOGGER.log(Level.SEVERE, "WAFAgent V0 has already been initialized");
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_V0_INITIALISATION_FAILED);
        }
        securityFilterProperties.setAgentV0(agentV0);
        WAFAppAPIConfiguration appAPIConfiguration = agentProxy.getWAFApp().getAppAPIConfiguration();
        if(appAPIConfiguration != null) {
            WAFAppHttpAPIConfiguration httpAPIConfiguration = (WAFAppHttpAPIConfiguration) appAPIConfiguration.getInstance(agentProxy, APIDefinition.PROTOCOL.HTTP);
            // The HTTP API configuration is handed over only when the app defines at least one
            // HTTP API.
            if(httpAPIConfiguration != null && !httpAPIConfiguration.getAPIs().isEmpty()) {
                agentV0.initHttpAPIConfiguration(httpAPIConfiguration);
            }
        }
    }

}
