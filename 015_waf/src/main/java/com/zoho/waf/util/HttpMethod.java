package com.zoho.waf.util;

/**
 * Http request methods.
 */
public enum HttpMethod {
	GET, HEAD
}
