/*
 * System-auth provider that can use a token given at construction instead of the request headers,
 * fetches public keys through the request wrapper, and authorizes against an explicit permission
 * list and application name. Authentication is inherited, so the overridden token and key lookups
 * feed the parent's authenticate flow, and authorize reads the principal that flow stored on the
 * request. A development-mode flag skips the client address check.
 */
package com.zoho.waf.api.auth;

import com.zoho.waf.core.type.def.HttpRequestDefinition;

import java.security.Principal;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SFTempIntraDCSystemAuthProvider extends WAFIntraDCSystemAuthProvider {

	private static final Logger LOGGER = Logger.getLogger(SFTempIntraDCSystemAuthProvider.class.getName());
	private String systemAuthToken = null;
	private boolean isDevelopmentMode = false;

	public SFTempIntraDCSystemAuthProvider(String systemAuthToken, boolean isDevelopmentMode) {
		this.systemAuthToken = systemAuthToken;
		this.isDevelopmentMode = isDevelopmentMode;
	}

	@Override
	String getSystemAuthTokenFromInput(HttpRequestDefinition request) {
		// A configured token takes precedence, so every request authenticates with it whatever its
		// headers hold.
		if (systemAuthToken != null) {
			return systemAuthToken;
		}
		return super.getSystemAuthTokenFromInput(request);
	}

	@Override
	String getServicePublicKey(HttpRequestDefinition request,
			SystemAuthToken token) {
		return SFTempSystemAuthUtil.getServicePublicKey(request, token.getIssuer(), null);
	}

	/**
	 * Overload taking permissions and app name directly instead of a rule; only an HTTP input
	 * carrying a SystemPrincipal can pass.
	 */
	public boolean authorize(AuthenticateAPI input, List<String> permissions, String appName) {
		if (input instanceof HttpRequestDefinition) {
			Principal principal = input.getUserPrincipal();
			if(principal != null && principal instanceof SystemPrincipal) {
				boolean isAllowed = isAllowed(permissions, appName, principal);
				if(isAllowed) {
					// Outside development mode the caller's remote address must equal the
					// principal's system ID; a mismatch is logged and falls through to false.
					if (isDevelopmentMode || ((HttpRequestDefinition) input).getRemoteAddr().equals(((SystemPrincipal)principal).getSystemID())) {
						return true;
					} else {
						LOGGER.log(Level.SEVERE, "System auth token authorization failed - client ip verification failed, ClientIP in JWT {0} , RemoteAddress {1}", new Object[] {((SystemPrincipal)principal).getSystemID(), ((HttpRequestDefinition) input).getRemoteAddr()});
					}
				} else {
					return  false;
				}
			}
		}
		return false;
	}

	boolean isAllowed(List<String> permissions, String appName, Principal principal) {
		// Passes when permissions hold "all" or the principal's remote service name, and the
		// audience is absent or equals appName; each failure reason is logged.
		if (permissions.contains("all") || permissions.contains(((SystemPrincipal) principal).getRemoteServiceName())) {
			Token token = ((WAFPrincipal) principal).getToken();
			String audience = ((SystemAuthToken)token).getPayload().getAudience();
			if (audience != null) {
				if (audience.equals(appName)) {
					return true;
				} else {
					LOGGER.log(Level.SEVERE, "System auth token authorization failed - recipient verification failed, service name in JWT {0} , current service name {1}", new Object[] {audience, appName});
				}
			} else {
				return true; // tokens without an audience are accepted
			}
		} else {
			LOGGER.log(Level.SEVERE, "System auth token authorization failed - issuer verification failed, Issuer in JWT {0}", new Object[] {((SystemPrincipal) principal).getRemoteServiceName()});
		}
		return false;
	}
}
