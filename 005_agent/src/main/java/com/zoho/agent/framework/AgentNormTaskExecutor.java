/*
 * Runs agent tasks on one of two bounded thread pools, chosen per call by the excel flag. Each
 * task's non-null response goes to TaskDataSender on the same worker thread. initialize builds
 * both pools from agent config and must run before executeTask or activeTaskCount, since the pools
 * start as null. A missing or non-integer config value is only logged, and any pool not yet built
 * stays null.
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

    private static ThreadPoolExecutor excelTaskExec = null;

    public static void initialize() {
        try {
            // Both pools use ZA_KEEPALIVETIME in seconds. A pool grows past its core size only
            // once its queue is full.
            taskExec = new ThreadPoolExecutor(Integer.parseInt(AgentConstants.getAgentConfig().getProperty("ZA_COREPOOLSIZEFORNORM")), Integer.parseInt(AgentConstants.getAgentConfig().getProperty("ZA_MAXPOOLSIZEFORNORM")), Integer.parseInt(AgentConstants.getAgentConfig().getProperty("ZA_KEEPALIVETIME")), TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(Integer.parseInt(AgentConstants.getAgentConfig().getProperty("ZA_THREADQUEUESIZEFORNORM"))));
            excelTaskExec = new ThreadPoolExecutor(Integer.parseInt(AgentConstants.getAgentConfig().getProperty("ZA_COREPOOLSIXEFOREXCEL")), Integer.parseInt(AgentConstants.getAgentConfig().getProperty("ZA_MAXPOOLSIZEFOREXCEL")), Integer.parseInt(AgentConstants.getAgentConfig().getProperty("ZA_KEEPALIVETIME")), TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(Integer.parseInt(AgentConstants.getAgentConfig().getProperty("ZA_THREADQUEUESIZEFOREXCEL"))));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred in AgentNormTaskHandler initialize", e);
        }
    }

    public static void executeTask(AgentTask task, boolean isExcelTask) {
        
        if(isExcelTask){
            // Under the default rejection policy, execute throws RejectedExecutionException to the
            // caller when the queue is full and every thread up to the maximum is busy.
            excelTaskExec.execute(new AgentNormTaskDispatcher(task));
        }else{
            taskExec.execute(new AgentNormTaskDispatcher(task));
        }
    }

    /**
     * Counts only the normal pool; tasks running on the excel pool are not included.
     */
    public static int activeTaskCount() {
        return taskExec.getActiveCount();
    }

    static class AgentNormTaskDispatcher implements Runnable {

        AgentTask task = null;

        public AgentNormTaskDispatcher(AgentTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            LOGGER.log(Level.INFO, "Task :: {0}", task.toString());
            AgentTaskResponse response = task.executeTask();
            if (response != null) {
                // Calling run directly sends the response synchronously, so the pool thread stays
                // busy until sending ends. An exception from executeTask skips sending.
                TaskDataSender msgTransfer = new TaskDataSender(response);
                msgTransfer.run();
            }
        }
    }

}
