package com.zoho.waf.agent;

/**
 * Work the agent tracks for one request; told when the request is over.
 */
public interface Transaction {

	void completed();
}
