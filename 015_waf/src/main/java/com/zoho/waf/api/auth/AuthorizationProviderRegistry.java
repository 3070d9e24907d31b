/*
 * Keeps a static map from provider name to authorization provider, filled at class load and
 * queried by name. A missing name returns null, and a repeated name leaves the first entry in
 * place.
 */
package com.zoho.waf.api.auth;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuthorizationProviderRegistry {

	private static final Logger LOGGER = Logger.getLogger(AuthorizationProviderRegistry.class.getName());
	private static Map<String, AuthorizationProvider> authorizationProviderMap = new HashMap<String, AuthorizationProvider>();
	static {
		// The inter-DC provider inherits the name "waf_system", so this second registration is
		// rejected and logged.
		addAuthorizationProvider(new WAFIntraDCSystemAuthProvider());
		addAuthorizationProvider(new WAFInterDCSystemAuthProvider());
	}

	public static void addAuthorizationProvider(AuthorizationProvider provider) {
		String name = provider.getProviderName();
		if (!authorizationProviderMap.containsKey(name))  {
			authorizationProviderMap.put(name, provider);
		} else {
			LOGGER.log(Level.SEVERE,"Authorisation provider is already exists : {0}", name);
		}
	}

	public static AuthorizationProvider getAuthorizationProvider(String name) {
		return authorizationProviderMap.get(name);
	}

}
