/*
 * Runs agent tasks on two bounded thread pools, one for ordinary tasks and one for Excel tasks,
 * each sized from cached config properties. initialize must build both pools before executeTask or
 * getActiveTaskCount runs, since those read the static fields. Each task is wrapped in a
 * dispatcher that runs it, sends any response through TaskDataSender on the same worker thread,
 * and then records completion or failure for the task id in DuckDB.
 */
package com.zoho.agent.framework;

import com.zoho.agent.framework.task.intrface.AgentTask;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.agent.framework.threadpool.AgentThreadPoolExecutor;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.system.duckdb.DuckDBAPI;
import com.zoho.agent.system.task.TaskDataSender;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentNormTaskExecutor {

	private static final Logger LOGGER = Logger.getLogger(AgentNormTaskExecutor.class.getName());

	private static ThreadPoolExecutor taskExec;
	private static ThreadPoolExecutor excelTaskExec;

	static void initialize() {
		try {
			// If this first pool fails to build, the second is skipped too and the error is only
			// logged, so both fields stay unset.
			taskExec = createExecutor("ZA_COREPOOLSIZEFORNORM", "ZA_MAXPOOLSIZEFORNORM", "ZA_THREADQUEUESIZEFORNORM");
			excelTaskExec = createExecutor("ZA_COREPOOLSIZEFOREXCEL", "ZA_MAXPOOLSIZEFOREXCEL", "ZA_THREADQUEUESIZEFOREXCEL");
			LOGGER.log(Level.INFO, "AgentNormTaskExecutor initialized successfully.");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error initializing AgentNormTaskExecutor", e);
		}
	}

	private static ThreadPoolExecutor createExecutor(String corePoolKey, String maxPoolKey, String queueSizeKey) {
		try {
			int corePoolSize = Integer.parseInt(AgentConfigCache.getConfigProperty(corePoolKey));
			int maxPoolSize = Integer.parseInt(AgentConfigCache.getConfigProperty(maxPoolKey));
			int queueSize = Integer.parseInt(AgentConfigCache.getConfigProperty(queueSizeKey));
			// Both pools share this keep-alive value, in seconds. With a bounded queue, threads
			// beyond the core count start only once the queue is full: with core 2, max 4 and
			// queue 10, two tasks run and ten wait before a third thread starts.
			int keepAliveTime = Integer.parseInt(AgentConfigCache.getConfigProperty("ZA_KEEPALIVETIME"));

			return new AgentThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.SECONDS,
					new ArrayBlockingQueue<>(queueSize));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Failed to initialize ThreadPoolExecutor", e);
			throw new IllegalStateException("ThreadPoolExecutor initialization failed", e);
		}
	}

	public static void executeTask(AgentTask task, String taskId, boolean isExcelTask) {
        ThreadPoolExecutor executor = isExcelTask ? excelTaskExec : taskExec;
        executor.execute(new AgentNormTaskDispatcher(taskId, task));
    }

    public static long getActiveTaskCount() {
        // Running plus queued tasks across both pools, e.g. 2 running and 3 queued ordinary tasks
        // plus 1 running Excel task gives 6.
        return taskExec.getActiveCount() + excelTaskExec.getActiveCount() + taskExec.getQueue().size() + excelTaskExec.getQueue().size();
    }

	private static class AgentNormTaskDispatcher implements Runnable {

		private final AgentTask task;
		private final String taskId; 

		public AgentNormTaskDispatcher(String taskId, AgentTask task) {
			this.taskId = taskId;
			this.task = task;
		}

		@Override
		public void run() {
			try {
				LOGGER.log(Level.INFO, "Executing Task: {0}", task);
				AgentTaskResponse response = task.executeTask();
				// A null response skips the send, but the task is still marked completed.
				if (response != null) {
					Runnable dataSender = new TaskDataSender(response);
					dataSender.run();
				}

				DuckDBAPI.updateTaskCompletedInfo(taskId);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Task execution failed for: " + task, e);
				DuckDBAPI.updateTaskFailedStatus(taskId);
			}
		}
	}
}
