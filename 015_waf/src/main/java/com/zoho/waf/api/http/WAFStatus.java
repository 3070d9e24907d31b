package com.zoho.waf.api.http;

/**
 * What the WAF did with a request: let it through, let it through but reported an attack, or blocked it.
 */
public enum WAFStatus {
	allowed, suspected, blocked
}
