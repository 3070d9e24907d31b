/*
 * Inter-DC variant of the request-wrapper system-auth provider: it fetches the issuer's public key
 * using the DC name carried in the token, and only accepts tokens issued for and by the given
 * application.
 */
package com.zoho.waf.api.auth;

import com.zoho.waf.core.type.def.HttpRequestDefinition;

import java.security.Principal;
import java.util.List;

public class SFTempInterDCSystemAuthProvider extends SFTempIntraDCSystemAuthProvider {

	public SFTempInterDCSystemAuthProvider(String systemAuthToken, boolean isDevelopmentMode) {
		super(systemAuthToken, isDevelopmentMode);
	}

	@Override
	String getServicePublicKey(HttpRequestDefinition request, SystemAuthToken token) {
		return SFTempSystemAuthUtil.getServicePublicKey(request, token.getIssuer(), token.getPayload().getDcName());
	}

	@Override
	boolean isAllowed(List<String> permissions, String appName, Principal principal) {
		// The permission list is not consulted: with appName "x", issuer "x" with audience "x" or
		// no audience passes, while audience "y" or issuer "y" fails.
		String issuer = ((SystemPrincipal) principal).getRemoteServiceName();
		Token token = ((WAFPrincipal) principal).getToken();
		String audience = ((SystemAuthToken)token).getPayload().getAudience();
		if (issuer.equals(appName)) {
			if (audience != null) {
				return audience.equals(appName) ? true : false;
			} else {
				return true; // tokens without an audience are accepted
			}
		} else {
			return false;
		}
	}
}
