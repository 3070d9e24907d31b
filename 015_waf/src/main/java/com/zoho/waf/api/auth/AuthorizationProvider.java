package com.zoho.waf.api.auth;

import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.api.protection.AuthorizationRule;

public interface AuthorizationProvider {
	public boolean authorize(AuthorizationRule authorizationRule, AuthenticateAPI input, WAFAppHttpAPI httpAPI);
	public String getProviderName();
}
