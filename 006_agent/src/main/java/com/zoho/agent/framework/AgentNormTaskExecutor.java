/*
 * Runs agent tasks on a separate thread pool whose core size, maximum size, keep-alive seconds and
 * queue capacity come from agent config properties. initialize must run first, because executeTask
 * submits to the static pool and throws NullPointerException while that pool is null. Each task is
 * wrapped in a dispatcher that runs it on a pool thread and passes any non-null response to
 * TaskDataSender on that same thread.
 */
package com.zoho.agent.framework;

import com.zoho.agent.framework.task.intrface.AgentTask;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.agent.system.task.TaskDataSender;
import com.zoho.agent.utils.AgentConstants;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentNormTaskExecutor {

    private static final Logger LOGGER = Logger.getLogger(AgentNormTaskExecutor.class.getName());
    private static ThreadPoolExecutor taskExec = null;
    
    public static void initialize() {
        try {
            // A missing or non-numeric property makes Integer.parseInt throw; the catch below only
            // logs it, so the pool stays null.
            AgentNormTaskExecutor.taskExec = new ThreadPoolExecutor(Integer.parseInt(AgentConstants.getAgentConfig().getProperty("ZA_COREPOOLSIZEFORNORM")), Integer.parseInt(AgentConstants.getAgentConfig().getProperty("ZA_MAXPOOLSIZEFORNORM")), Integer.parseInt(AgentConstants.getAgentConfig().getProperty("ZA_KEEPALIVETIME")), TimeUnit.SECONDS, new ArrayBlockingQueue(Integer.parseInt(AgentConstants.getAgentConfig().getProperty("ZA_THREADQUEUESIZEFORNORM"))));            
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred in AgentNormTaskHandler initialize", e);
        }
    }

    public static void executeTask(AgentTask task) {        
        // Under the default abort policy, this throws RejectedExecutionException once every thread
        // up to the maximum is busy and the bounded queue is full.
        AgentNormTaskExecutor.taskExec.execute(new AgentNormTaskDispatcher(task));
    }

    static class AgentNormTaskDispatcher implements Runnable {

        AgentTask task;
        
        public AgentNormTaskDispatcher(AgentTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            AgentNormTaskExecutor.LOGGER.log(Level.INFO, "Task :: {0}", task.toString());
            AgentTaskResponse response=task.executeTask();
            if(response!=null){
                TaskDataSender msgTransfer=new TaskDataSender(response);
                msgTransfer.run();
            }
        }
        
    }
}
