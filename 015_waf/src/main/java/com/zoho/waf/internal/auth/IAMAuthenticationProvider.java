package com.zoho.waf.internal.auth;

import com.zoho.waf.api.auth.AuthenticateAPI;
import com.zoho.waf.api.auth.AuthorizationProvider;
import com.zoho.waf.api.auth.PRINCIPAL_TYPE;
import com.zoho.waf.api.auth.UserPrincipal;
import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.api.protection.AuthorizationRule;

import java.security.Principal;
import java.util.List;

/**
 * Authorization of the users signed in through IAM (Zoho accounts): an API of a USER rule is allowed to a signed in
 * user whose name or one of whose roles is in the permissions of the rule ("all" allows every signed in user).
 */
public class IAMAuthenticationProvider implements AuthorizationProvider {

	public static final String NAME = "IAM"; //No I18N

	@Override
	public boolean authorize(AuthorizationRule authorizationRule, AuthenticateAPI input, WAFAppHttpAPI httpAPI) {
		Principal principal = input.getUserPrincipal();
		if (!(principal instanceof UserPrincipal) || !PRINCIPAL_TYPE.USER.name().equals(authorizationRule.getPrincipal())) {
			return false;
		}
		List<String> permissions = authorizationRule.getPermissions();
		if (permissions.contains("all") || permissions.contains(principal.getName())) { //No I18N
			return true;
		}
		List<String> roles = ((UserPrincipal) principal).getRoles();
		if (roles != null) {
			for (String role : roles) {
				if (permissions.contains(role)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String getProviderName() {
		return NAME;
	}
}
