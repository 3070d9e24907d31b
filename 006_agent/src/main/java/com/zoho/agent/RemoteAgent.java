package com.zoho.agent;

import com.zoho.agent.framework.task.intrface.AbstractAgent;
import com.zoho.agent.framework.task.intrface.AgentTask;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;

/**
 * RemoteAgent.java
 *    
 * Implementation Class for AbstractAgent
 * 
 */

public class RemoteAgent extends AbstractAgent{

	/**
	 * The given id is passed to AbstractAgent as is, unlike LocalAgent's fixed -1.
	 */
	public RemoteAgent(long agentId){
		// Constructor in AbstractAgent
		super(agentId);
	}
	
	@Override
	protected AgentTaskResponse remoteExecuteTask(AgentTask task) {
		// TODO - Remote Execution
		return null;
	}

}
