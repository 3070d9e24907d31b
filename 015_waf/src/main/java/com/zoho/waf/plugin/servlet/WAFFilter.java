package com.zoho.waf.plugin.servlet;

import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.agent.WAFAgentConfiguration;
import com.zoho.waf.agent.WAFAgentConfigurationImpl;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFContextManager;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.error.ProtectionPolicyException;
import com.zoho.waf.agent.http.HttpAPIAccessTracker;
import com.zoho.waf.agent.protection.policy.WAFPortalAppProtectionPolicyValidator;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.http.AppProtectionValidator;
import com.zoho.waf.api.http.HttpAPIValidator;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.RuleException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet filter of the WAF agent: wraps each http request, validates it against the app's APIs, protections and
 * policies, and passes it on, or answers with the status of the failed validation. The transaction of the request
 * (stats, events, rate limit windows) is completed when the request is over.
 * The agent is configured by the WAF properties file (init parameter "waf.properties" or the default file).
 */
public class WAFFilter implements Filter {

	protected static final Logger LOGGER = Logger.getLogger(WAFFilter.class.getName());

	protected WAFAgentProxy agentProxy;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		try {
			String wafProperties = filterConfig.getInitParameter("waf.properties"); //No I18N
			init(wafProperties != null ? new WAFAgentConfigurationImpl(wafProperties) : new WAFAgentConfigurationImpl());
		} catch (WAFAgentException e) {
			throw new ServletException(e);
		}
	}

	public void init(WAFAgentConfiguration agentConfiguration) throws WAFAgentException {
		agentProxy = new WAFAgentProxy(agentConfiguration);
	}

	public WAFRequestWrapper getWrappedRequest(ServletRequest servletRequest, ServletResponse servletResponse) throws ServletException {
		return new WAFRequestWrapper((HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse);
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
		if (agentProxy == null || !(servletRequest instanceof HttpServletRequest)) {
			chain.doFilter(servletRequest, servletResponse);
			return;
		}
		WAFRequestWrapper request = getWrappedRequest(servletRequest, servletResponse);
		ServletResponse response = request.getResponse() instanceof ServletResponse ? (ServletResponse) request.getResponse() : servletResponse;
		WAFAPITransaction transaction = WAFAPITransaction.getInstance();
		try {
			transaction.setAgentProxy(agentProxy);
			transaction.setCurrentRequest(request);
			HttpAPIAccessTracker tracker = new HttpAPIAccessTracker(request);
			transaction.setHttpAPIAccessTracker(tracker);
			HttpAPIValidator validator = new HttpAPIValidator(agentProxy, request, tracker);
			transaction.setHttpAPIValidator(validator);
			AppProtectionValidator appProtectionValidator = new AppProtectionValidator(agentProxy, request);
			transaction.setAppProtectionValidator(appProtectionValidator);
			try {
				try {
					new WAFPortalAppProtectionPolicyValidator(agentProxy, tracker).validate(request);
				} catch (ProtectionPolicyException e) {
					throw new APIValidationException(APIValidationErrorCode.POLICY_VALIDATION_FAILED, e);
				}
				appProtectionValidator.validate();
				validator.validate();
			} catch (AttackProtectionException e) {
				LOGGER.log(Level.SEVERE, "Request rejected. URI: {0}, Method: {1}, Reason: {2}", new Object[] { request.getRequestURI(), request.getMethod(), e.getErrorCode() });
				((HttpServletResponse) servletResponse).sendError(e.getErrorCode().getStatusCode());
				return;
			} catch (APIValidationException e) {
				LOGGER.log(Level.SEVERE, "Request rejected. URI: {0}, Method: {1}, Reason: {2}", new Object[] { request.getRequestURI(), request.getMethod(), e.getErrorCode() });
				((HttpServletResponse) servletResponse).sendError(e.getErrorCode().getStatusCode());
				return;
			} catch (ParseException e) {
				LOGGER.log(Level.SEVERE, "Request rejected, parse failed. URI: {0}, Method: {1}, Reason: {2}", new Object[] { request.getRequestURI(), request.getMethod(), e.getMessage() });
				((HttpServletResponse) servletResponse).sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			} catch (RuleException e) {
				LOGGER.log(Level.SEVERE, "Request validation failed. URI: " + request.getRequestURI(), e); //No I18N
				((HttpServletResponse) servletResponse).sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
			chain.doFilter(request, response);
		} finally {
			try {
				transaction.completed();
			} catch (RuntimeException e) {
				LOGGER.log(Level.SEVERE, "Transaction completion failed. URI: " + request.getRequestURI(), e); //No I18N
			}
			WAFContextManager.getInstance().clear();
		}
	}

	@Override
	public void destroy() {
	}
}
