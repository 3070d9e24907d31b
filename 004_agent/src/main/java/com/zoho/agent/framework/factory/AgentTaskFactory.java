/*
 * Turns a task message into a task object. It loads the class named by the message's task type and
 * calls that class's constructor that takes the message. Every failure, including a missing
 * message or type, is reported as IllegalArgumentException.
 */
package com.zoho.agent.framework.factory;

import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.intrface.AgentTask;

import java.lang.reflect.Constructor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentTaskFactory {
	
	private static final Logger LOGGER = Logger.getLogger(AgentTaskFactory.class.getName());
	
	public static AgentTask getAgentTask(AgentTaskMessage agentTaskMessage) {
		
		if(agentTaskMessage != null && agentTaskMessage.getTaskType() != null) {
			
			String className=agentTaskMessage.getTaskType();
			try {
					  // Passing false loads the class without running its static initializers, so
					  // the type check below happens before any task code runs.
					  Class<?> taskClass = Class.forName(className, false, AgentTaskFactory.class.getClassLoader());
					  if(!AgentTask.class.isAssignableFrom(taskClass)) {
						  LOGGER.log(Level.SEVERE, "Class is not an Agent Task: {0}", className);
						  throw new IllegalArgumentException("Invalid Agent Task Message: Class is not an Agent Task");
					  }
					  // A class with no constructor taking exactly AgentTaskMessage raises
					  // NoSuchMethodException, which the ReflectiveOperationException handler
					  // below catches.
					  Constructor<? extends AgentTask> constructor = taskClass.asSubclass(AgentTask.class).getDeclaredConstructor(AgentTaskMessage.class);
					
					  return constructor.newInstance(agentTaskMessage);
			} catch(ClassNotFoundException e) {
				  LOGGER.log(Level.SEVERE, "Agent Task class not found: {0}", className);
				throw new IllegalArgumentException("Invalid Agent Task Message: Class not found", e);
				
			} catch(ReflectiveOperationException e) {
				  LOGGER.log(Level.SEVERE, "Error creating instance for Agent Task class: {0}", className);
				throw new IllegalArgumentException("Invalid Agent Task Message: Instance creation failed", e);
			}
		}
		// Reached when the message is null or getTaskType returned null.
		throw new IllegalArgumentException("Invalid Agent Task Message: Task type is null", new NullPointerException("Agent Task class name is null"));
	}
}
