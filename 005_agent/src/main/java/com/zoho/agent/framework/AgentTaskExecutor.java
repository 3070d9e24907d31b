/*
 * Sets up the agent's message handling: a bounded pool that runs each incoming message as an
 * AgentMessageProcessor, a separate thread that opens the DMS connection, and the pools of
 * AgentNormTaskExecutor. WMS events are unwrapped to their inner data table before being queued.
 */
package com.zoho.agent.framework;

import com.zoho.agent.system.dms.AgentMessageProcessor;
import com.zoho.agent.system.dms.DMSClient;
import com.zoho.agent.utils.AgentConstants;

import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentTaskExecutor {

    private static final Logger LOGGER = Logger.getLogger(AgentTaskExecutor.class.getName());

    private static ThreadPoolExecutor taskExec = null;

    public static void initialize() {
        try {
            taskExec = new ThreadPoolExecutor(Integer.parseInt(AgentConstants.getAgentConfig().getProperty("ZA_COREPOOLSIZE")), Integer.parseInt(AgentConstants.getAgentConfig().getProperty("ZA_MAXPOOLSIZE")), Integer.parseInt(AgentConstants.getAgentConfig().getProperty("ZA_KEEPALIVETIME")), TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(Integer.parseInt(AgentConstants.getAgentConfig().getProperty("ZA_THREADQUEUESIZE"))));
            // DMS Connectivity
            initializeDMSConnection();
            // Reached only if the pool above was built. Any earlier exception skips both the DMS
            // start and this call, and is only logged.
            AgentNormTaskExecutor.initialize();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred in AgentTaskExecutor initialize", e);
        }
    }

    public static int activeTaskCount() {
        return taskExec.getActiveCount();
    }

    private static void initializeDMSConnection() {
        // Connecting on its own thread lets initialize return without waiting; a failure is logged
        // and not retried here.
        new Thread(() -> {
            LOGGER.log(Level.INFO, "[ WMS ] [ CONNECT] [ GOING TO START DMS CONNECTIVITY ]");
            try {
                DMSClient.getInstance().initializeConnectivity();
            } catch(Exception e){
                LOGGER.log(Level.INFO, "[ WMS ] [ DMS CONNECTIVITY FAILED ] :: {0}", e);
            }
        }).start();
    }
    
    public static void handleWmsEvent(Hashtable msg) {
        LOGGER.log(Level.INFO, "Processing WMS Data ");
        // msg must hold a Hashtable under "msg" whose "data" entry is also a Hashtable; otherwise
        // this throws NullPointerException or ClassCastException.
        executeTask((Hashtable)(((Hashtable)msg.get("msg")).get("data")));
    }

    /**
     * Runs the given message on the task pool.
     */
    public static void executeTask(Hashtable msg) {
        taskExec.execute(new AgentMessageProcessor(msg));
    }
}
