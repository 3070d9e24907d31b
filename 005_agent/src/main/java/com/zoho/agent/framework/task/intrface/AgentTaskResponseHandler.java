/*
 * Callback that consumes an agent task response, with a variant that also takes an organisation
 * id.
 */
package com.zoho.agent.framework.task.intrface;

public interface AgentTaskResponseHandler {

	void processAgentTaskResponse( AgentTaskResponse taskResponse ) throws Exception;
	
	void processAgentTaskResponse( AgentTaskResponse taskResponse, Long orgId ) throws Exception;
	
}
