package com.zoho.waf.api.auth;

/**
 * A credential a request authenticated with.
 */
public interface Token {

	String getValue();

	boolean isValid();
}
