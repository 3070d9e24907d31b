/*
 * Owns the main bounded thread pool that processes WMS messages through AgentMessageProcessor, and
 * its initialize also brings up the ordinary and Excel pools. handleWmsEvent unwraps an incoming
 * event and queues its data map on that pool, so initialize must run first. DMS connectivity is
 * started separately on its own background thread.
 */
package com.zoho.agent.framework;

import com.zoho.agent.framework.threadpool.AgentThreadPoolExecutor;
import com.zoho.agent.system.dms.AgentMessageProcessor;
import com.zoho.agent.system.dms.DMSClient;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.system.monitor.AgentThreadPoolMonitor;

import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentTaskExecutor {
	
	private static final Logger LOGGER = Logger.getLogger(AgentTaskExecutor.class.getName());
	private static AgentThreadPoolExecutor taskExec;

	public static void initialize() {
		// A missing or non-numeric pool setting throws IllegalStateException here, so neither the
		// monitor nor the ordinary and Excel pools get set up.
		taskExec = createThreadPoolExecutor();
		AgentThreadPoolMonitor.schedule(taskExec);
		LOGGER.log(Level.INFO, "AgentTaskExecutor initialized successfully.");

		AgentNormTaskExecutor.initialize();
	}

	private static AgentThreadPoolExecutor createThreadPoolExecutor() {
		try {
			int corePoolSize = Integer.parseInt(AgentConfigCache.getConfigProperty("ZA_COREPOOLSIZE"));
			int maxPoolSize = Integer.parseInt(AgentConfigCache.getConfigProperty("ZA_MAXPOOLSIZE"));
			int keepAliveTime = Integer.parseInt(AgentConfigCache.getConfigProperty("ZA_KEEPALIVETIME"));
			int queueSize = Integer.parseInt(AgentConfigCache.getConfigProperty("ZA_THREADQUEUESIZE"));

			return new AgentThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.SECONDS,
					new ArrayBlockingQueue<>(queueSize));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Failed to initialize ThreadPoolExecutor", e);
			throw new IllegalStateException("ThreadPoolExecutor initialization failed", e);
		}
	}

	public static long getActiveTaskCount() {
		// Counts running and waiting tasks in this pool only, not in the ordinary or Excel pools.
		return taskExec.getActiveCount() + taskExec.getQueue().size();
	}

	/**
	 * Starts the DMS Connectivity Process
	 */
	public static void initializeDMSConnection() {
		// Connecting runs off the caller's thread so startup is not blocked. A failure is logged
		// and is not retried here.
		Executors.newSingleThreadExecutor().execute(() -> {
			LOGGER.log(Level.INFO, "[WMS] [CONNECT] [Starting DMS Connectivity]");
			try {
				DMSClient.getInstance().initializeConnectivity();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "[WMS] [DMS Connectivity Failed]", e);
			}
		});
	}
	
	public static void handleWmsEvent(Hashtable<?, ?> msg) {
		LOGGER.log(Level.INFO, "Processing WMS Data");
        // The event must hold a Hashtable under msg. Its data entry must itself be a Hashtable;
        // any other value, including none, is logged and dropped.
        Object data = ((Hashtable<?, ?>) msg.get("msg")).get("data");

        if (data instanceof Hashtable) {
            executeTask((Hashtable<?, ?>) data);
        } else {
            LOGGER.log(Level.WARNING, "Invalid WMS event data type");
        }
	}

	public static void executeTask(Hashtable<?, ?> msg) {
		taskExec.execute(new AgentMessageProcessor(msg));
	}
}
