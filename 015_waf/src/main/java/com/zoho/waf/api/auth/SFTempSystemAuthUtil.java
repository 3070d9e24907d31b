/*
 * Resolves a service's public key string through the authentication provider attached to the
 * wrapped request, passing a key label only when one is given. When that provider is not the
 * directly linked implementation class, it reaches the provider by reflection through the security
 * filter properties class and calls the matching getServicePublicKey overload.
 */
package com.zoho.waf.api.auth;

import com.adventnet.iam.filter.AuthenticationProviderImpl;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.plugin.servlet.SFTempWAFRequestWrapper;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SFTempSystemAuthUtil {

	private static final Logger LOGGER = Logger.getLogger(SFTempSystemAuthUtil.class.getName());

	static String getServicePublicKey(HttpRequestDefinition request, String serviceName, String keyLabel) {
		// The cast sits outside the try, so a request that is not this wrapper fails with
		// ClassCastException instead of returning null.
		SFTempWAFRequestWrapper tempWrappedReq = (SFTempWAFRequestWrapper) request;
		Object authProvider = tempWrappedReq.getAuthProvider();
		if (authProvider instanceof AuthenticationProviderImpl) {
			if(keyLabel == null) {
				return ((AuthenticationProviderImpl)authProvider).getServicePublicKey(serviceName);
			} else {
				return ((AuthenticationProviderImpl)authProvider).getServicePublicKey(serviceName, keyLabel);
			}
		} else {
			try {
				Class<?> sfPropertiesClass = Class.forName("com.adventnet.iam.security.SecurityFilterProperties");
				Object sfPropertiesInstance = sfPropertiesClass.getMethod("getInstance", HttpServletRequest.class).invoke(sfPropertiesClass, tempWrappedReq);
				authProvider = sfPropertiesClass.getMethod("getAuthenticationProvider").invoke(sfPropertiesInstance);
				if(keyLabel == null) {
					return (String)authProvider.getClass().getMethod("getServicePublicKey", String.class).invoke(authProvider, serviceName);
				} else {
					return (String)authProvider.getClass().getMethod("getServicePublicKey", String.class, String.class).invoke(authProvider, serviceName, keyLabel);
				}
			} catch(Exception ex) {
				// Any reflection failure, such as a missing class or method, yields null, which
				// the authenticate flow reports as a missing public key.
				LOGGER.log(Level.SEVERE, "Exception occurred while fetching public key : {0}", ex);
				return null;
			}
		}
	}

}
