/*
 * Base credential that keeps every value as a string in one shared map; the type lives under
 * ds_Cred_Type, and all three final accessors read that map.
 */
package com.zoho.agent.datasource.credential;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.utils.AgentConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * AbstractCredential.java
 *
 * Implementation Class for Credential interface
 * Map based implementation used in this class to fulfil intreface requirements
 *
 */

public  abstract class AbstractCredential implements Credential, DBConstants{

	public Map<String, String> credMap = new HashMap<>();

	public  AbstractCredential(AgentConstants.CredType cred){
		credMap.put("ds_Cred_Type", cred.toString());
	}

	public  AbstractCredential(Map<String, String> credMap){
		this.credMap  = credMap;
	}

	@Override
	public final String toString(){
		return credMap.toString();
	}

	@Override
	public final Map<String, String> getMap(){
		return credMap;
	}

	@Override
	public final AgentConstants.CredType getCredType() {
		// Enum valueOf throws if the entry is missing or names no CredType constant.
		return AgentConstants.CredType.valueOf(credMap.get("ds_Cred_Type"));
	}

}
