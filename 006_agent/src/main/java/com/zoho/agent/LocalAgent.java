/*
 * Agent subclass built with no arguments, whose constructor hands the base class the fixed agent
 * id -1 instead of a caller-supplied one.
 */
package com.zoho.agent;

import com.zoho.agent.framework.task.intrface.AbstractAgent;
import com.zoho.agent.framework.task.intrface.AgentTask;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;

/**
 * LocalAgent.java
 *    
 * Implementation Class for AbstractAgent
 * 
 */

public class LocalAgent extends AbstractAgent{

	public LocalAgent(){
		super(-1L);
	}
	
	@Override
	protected AgentTaskResponse remoteExecuteTask(AgentTask task) {
		// Remote Execution
		return null;
	}

}
