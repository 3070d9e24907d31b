package com.zoho.waf.api.auth;

/**
 * Kinds of principal an authorization rule can be for.
 */
public enum PRINCIPAL_TYPE {
	USER, SYSTEM
}
