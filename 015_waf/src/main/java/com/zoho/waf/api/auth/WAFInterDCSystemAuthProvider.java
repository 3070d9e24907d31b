/*
 * Verifies system-auth tokens by fetching the public key for the token's issuer in the data centre
 * named in its payload, and allows access only when the calling service and the token's audience
 * both match this app.
 */
package com.zoho.waf.api.auth;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFSystemAuthUtil;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.api.protection.AuthorizationRule;
import com.zoho.waf.core.type.def.HttpRequestDefinition;

import java.security.Principal;

public class WAFInterDCSystemAuthProvider extends WAFIntraDCSystemAuthProvider {

	@Override
	String getServicePublicKey(HttpRequestDefinition request, SystemAuthToken token) {
		String dcName = token.getPayload().getDcName();
		return WAFSystemAuthUtil.getServicePublicKey(token.getIssuer(), dcName);
	}

	@Override
	boolean isAllowed(AuthorizationRule authorizationRule, Principal principal) {
		String appName = null;
		try {
			appName = WAFAgentProxy.getInstance().getWAFApp().getName();
		} catch (WAFAgentException ex) {
			// If the agent's app cannot be resolved, access is denied rather than the exception
			// propagating.
			return false;
		}
		// The principal must be both a SystemPrincipal and a WAFPrincipal holding a
		// SystemAuthToken, or these casts throw.
		String issuer = ((SystemPrincipal) principal).getRemoteServiceName();
		Token token = ((WAFPrincipal) principal).getToken();
		String audience = ((SystemAuthToken)token).getPayload().getAudience();
		// Both values must equal the app name exactly.
		return issuer.equals(appName) && audience.equals(appName);
	}

}
