package com.zoho.agent.datasource.credential;

import com.zoho.agent.utils.AgentConstants;

import java.util.Map;

/**
 * Credential.java
 *
 * DataSource Data Stores in the form of Map Object
 *
 *
 */

public interface Credential {

	/**
	 * Implementation needed for returning AgentConstants CredType
	 * Actual Credential will have Type
	 * Eg: LocalMysql
	 * 		SQlServer
	 * 		ZohoRecirdsReport
	 * 		...
	 */

	public AgentConstants.CredType getCredType();

	/**
	 * returning credential as Map Object for Conversion
	 */

	public Map<String, String> getMap();


}
