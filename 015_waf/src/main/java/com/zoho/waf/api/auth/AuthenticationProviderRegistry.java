/*
 * Holds a static name-to-provider map of authentication providers, filled when the class loads and
 * then read by name. An unknown name yields null, and a repeated name keeps the first provider and
 * only logs the later one.
 */
package com.zoho.waf.api.auth;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuthenticationProviderRegistry {

	private static final Logger LOGGER = Logger.getLogger(AuthenticationProviderRegistry.class.getName());
	private static Map<String, AuthenticationProvider> authenticationProviderMap = new HashMap<String, AuthenticationProvider>();
	static {
		// Both instances report "waf_system", so only the intra-DC provider is kept.
		addAuthenticationProvider(new WAFIntraDCSystemAuthProvider());
		addAuthenticationProvider(new WAFInterDCSystemAuthProvider());
	}

	public static void addAuthenticationProvider(AuthenticationProvider provider) {
		String name = provider.getProviderName();
		if (!authenticationProviderMap.containsKey(name))  {
			authenticationProviderMap.put(provider.getProviderName(), provider);
		} else {
			LOGGER.log(Level.SEVERE,"Authorisation provider is already exists : {0}", name);
		}
	}

	public static AuthenticationProvider getAuthenticationProvider(String name) {
		return authenticationProviderMap.get(name);
	}
}
