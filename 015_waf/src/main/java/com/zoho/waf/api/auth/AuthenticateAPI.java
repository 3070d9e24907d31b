package com.zoho.waf.api.auth;

import java.security.Principal;

/**
 * A request an authentication provider can authenticate: it carries the principal the provider sets.
 */
public interface AuthenticateAPI {

	Principal getUserPrincipal();

	void setUserPrincipal(Principal principal);
}
