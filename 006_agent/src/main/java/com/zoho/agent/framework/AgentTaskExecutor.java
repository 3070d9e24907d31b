/*
 * Builds the agent's main thread pool, starts DMSClient connectivity on its own thread, and then
 * initializes AgentNormTaskExecutor's pool. Incoming messages reach handleWmsEvent, which pulls
 * out the nested data table and submits it to the main pool wrapped in an AgentMessageProcessor.
 * Submitting work requires initialize to have built the pool first.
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
            // If any property is missing or not a number, parseInt throws here. The connection
            // thread and the second pool are then never started, and the error is only logged.
            AgentTaskExecutor.taskExec = new ThreadPoolExecutor(Integer.parseInt(AgentConstants.getAgentConfig().getProperty("ZA_COREPOOLSIZE")), Integer.parseInt(AgentConstants.getAgentConfig().getProperty("ZA_MAXPOOLSIZE")), Integer.parseInt(AgentConstants.getAgentConfig().getProperty("ZA_KEEPALIVETIME")), TimeUnit.SECONDS, new ArrayBlockingQueue(Integer.parseInt(AgentConstants.getAgentConfig().getProperty("ZA_THREADQUEUESIZE"))));
            initializeDMSConnection();
            AgentNormTaskExecutor.initialize();
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred in AgentTaskExecutor initialize", e);
        }
    }
    
    private static void initializeDMSConnection() {
        // The connect runs on its own thread, so a slow or failing connect does not hold up
        // initialize. Its failures are only logged.
        new Thread(() -> {
            LOGGER.log(Level.INFO, "[ WMS ] [ CONNECT] [ GOING TO START DMS CONNECTIVITY ]");
            try {
                DMSClient.getInstance().initializeConnectivity();
            }catch (Exception e) {
                LOGGER.log(Level.INFO, "[ WMS ] [ DMS CONNECTIVITY FAILED ] :: {0}", e);
            }
        }).start();
    }
    public static void handleWmsEvent(Hashtable msg){
        LOGGER.log(Level.INFO, "Processing WMS Data ");
        // msg must map "msg" to a Hashtable that holds the payload under "data". A missing "msg"
        // entry throws NullPointerException, and a value of another type throws
        // ClassCastException.
        Hashtable data =(Hashtable) ((Hashtable)msg.get("msg")).get("data");
        
        AgentTaskExecutor.executeTask(data);
    }

    public static void executeTask(Hashtable msg) {        
        AgentTaskExecutor.taskExec.execute(new AgentMessageProcessor(msg));
    }

    
}
