package com.zoho.waf.api.auth;

import java.util.List;

/**
 * A signed in user and the roles it holds.
 */
public class UserPrincipal extends WAFPrincipal {

	private final String name;
	private final List<String> roles;

	public UserPrincipal(Token token, String name, List<String> roles) {
		super(token);
		this.name = name;
		this.roles = roles;
	}

	@Override
	public String getName() {
		return name;
	}

	public List<String> getRoles() {
		return roles;
	}

	@Override
	public PRINCIPAL_TYPE getType() {
		return PRINCIPAL_TYPE.USER;
	}
}
