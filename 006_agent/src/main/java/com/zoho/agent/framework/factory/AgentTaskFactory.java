package com.zoho.agent.framework.factory;

import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.intrface.AgentTask;

import java.lang.reflect.Constructor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Factory class to create Agent Task. The task class is loaded by the name given in the task message,
 * must implement {@link AgentTask} interface and have a constructor taking an {@link AgentTaskMessage}.
 */
public class AgentTaskFactory {

    private static final Logger LOGGER = Logger.getLogger(AgentTaskFactory.class.getName());

    /**
     * Returns the instance of {@link AgentTask} for the given {@link AgentTaskMessage}
     * @param agentTaskMessage
     * @return
     */
    public static AgentTask getAgentTask(AgentTaskMessage agentTaskMessage) {

        // The task type holds the fully qualified class name to load; it is null when the message
        // has no T key.
        String className = agentTaskMessage.getTaskType();

        if (className != null) {
            try {
                // Loading without initializing defers static setup until the constructor runs;
                // asSubclass throws ClassCastException for a class that is not an AgentTask.
                Class<? extends AgentTask> taskClz = Class.forName(className, false, AgentTaskFactory.class.getClassLoader()).asSubclass(AgentTask.class);
                Constructor<? extends AgentTask> constructor = taskClz.getDeclaredConstructor(AgentTaskMessage.class);
                AgentTask agentTask = constructor.newInstance(agentTaskMessage);

                return agentTask;
            } catch (ClassNotFoundException e) {
                LOGGER.log(Level.SEVERE, "THE FOLLOWING CLASS IS NOT FOUND, AGENT_TASK: {0}", className);
                throw new IllegalArgumentException("Invalid Agent Task Message passed as an argument", e);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "ERROR IN CREATING INSTANCE FOR THE CLASS: {0}", className);
                throw new IllegalArgumentException("Invalid Agent Task Message passed as an argument ", ex);
            }

        }
        throw new IllegalArgumentException("Invalid Agent Task Message passed as an argument", new NullPointerException("Agent Task class name is null"));
    }
}
