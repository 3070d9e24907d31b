/*
 * Runs a subclass's transferData as a Runnable. Any exception is caught and only its message is
 * logged, so the thread ends normally without propagating the failure.
 */
package com.zoho.agent.framework.communication;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractAgentDataSender extends AgentCommunication implements Runnable, DataSenderConstants {

    private static final Logger LOGGER = Logger.getLogger(AbstractAgentDataSender.class.getName());

    @Override
    public void run() {
        try {
            transferData();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred in processing the task ::: {0}", e.getMessage());
        }
    }

    protected abstract void transferData() throws Exception;
}
