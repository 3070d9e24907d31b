/*
 * Abstract credential layer that only forwards both constructor forms, type-tagged or map-backed,
 * to AbstractCredential.
 */
package com.zoho.agent.datasource.credential;

import com.zoho.agent.utils.AgentConstants;

import java.util.Map;

public abstract class DataSourceCredential extends AbstractCredential {

	public DataSourceCredential(AgentConstants.CredType cred) {
		super(cred);
	}
	public DataSourceCredential(Map<String, String> credMap) {
		super(credMap);
	}
}
