package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.StringDefinition;

/**
 * The User-Agent of a request.
 */
public class Useragent implements StringDefinition {

	private final String userAgent;

	public Useragent(String userAgent) {
		this.userAgent = userAgent;
	}

	@Override
	public Object getValue() {
		return userAgent;
	}

	@Override
	public String toString() {
		return userAgent;
	}
}
