/*
 * Runs a single delayed attempt to re-establish DMS connectivity on a single-thread executor.
 * getInstance replaces both the shared instance and the executor, so it must be called before
 * execute, and interruptReconnectThread's shutdownNow then interrupts the pending sleep. The
 * isStarted flag is cleared when the attempt ends or is interrupted.
 */
package com.zoho.agent.system.dms;

import com.zoho.agent.system.dms.status.DMSStatusHandler;
import com.zoho.agent.system.duckdb.AgentConfigCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DMSReconnect extends Thread {

	private static final Logger LOGGER = Logger.getLogger(DMSReconnect.class.getName());
	/**
	 * Read once at class load; if the key is missing, parseInt(null) throws and class
	 * initialization fails.
	 */
	private static final int RECONNECT_SLEEP_TIME = Integer
			.parseInt(AgentConfigCache.getConfigProperty("DMSRECONNECTTIMEINSEC"));
	public static AtomicBoolean isStarted = new AtomicBoolean(false);

	private static DMSReconnect dmsReconnect;

	private static ExecutorService executor = Executors.newSingleThreadExecutor();

	public static synchronized DMSReconnect getInstance() {
		dmsReconnect = new DMSReconnect();
		executor = Executors.newSingleThreadExecutor();
		return dmsReconnect;
	}

	public static synchronized DMSReconnect getDmsReconnect() {
		return dmsReconnect;
	}

	public static void setDmsReconnect(DMSReconnect dmsReconnect) {
		DMSReconnect.dmsReconnect = dmsReconnect;
	}

	public static synchronized void interruptReconnectThread() {
		// Once the executor has terminated, later calls do nothing.
		if (!executor.isTerminated()) {
			isStarted.compareAndSet(true, false);
			LOGGER.log(Level.INFO, "[ WMS ] [ CALLED ] [ INTERRUPTING ] [RECONNECT THREAD] ");
			executor.shutdownNow();
		}
	}

	@Override
	public void run() {
		try {
			LOGGER.log(Level.INFO, "[ WMS ] [ STARTING RECONNECT ] [ AGENT THREAD ] ");
			// Waits 35 seconds less than configured, so 60 gives 25000 ms; values under 35 make
			// sleep throw IllegalArgumentException, which the generic catch logs.
			Thread.sleep((RECONNECT_SLEEP_TIME * 1000L) - (35 * 1000));
			LOGGER.log(Level.INFO, "[ WMS ] [ RECONNECTING ] [ AGENT ] ");
			DMSClient.getInstance().initializeConnectivity();
			DMSStatusHandler.setAgentDisconnect(true);

		} catch (InterruptedException ex) {
			LOGGER.log(Level.SEVERE, "[ WMS ] [ INTERRUPTING ] [ AGENT ] [ RECONNECT THREAD ] ");
			DMSStatusHandler.setAgentDisconnect(false);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "[ WMS ] [ ERROR ] [ OCCURED ] [ RECONNECT THREAD ] :: {0} ", e.getMessage());
		}
		// Cleared on every exit path, including the interrupt and error paths.
		isStarted.compareAndSet(true, false);
	}

	public synchronized void execute() {
		// Submits the shared static instance, not necessarily this object.
		executor.execute(dmsReconnect);

	}

}
