/*
 * Fetches agent configuration from the server and, on the first successful fetch of an instance
 * not flagged for update, starts the agent's recurring services. transferData wraps
 * processConfigData in a timed retry loop. processConfigData calls the server and requires an
 * agentKey header. It then either only logs an UPDATEPROP reply or runs the one-time startup
 * sequence, and afterwards hands any pending task in the response body to AgentStatusCheck. The
 * startup helpers register work with the shared Scheduler using intervals read from
 * AgentConfigCache, and wrap the scheduling in try blocks that log failures, so one bad setting
 * does not stop the others.
 */
package com.zoho.agent.system.task;

import com.zoho.agent.framework.AgentTaskExecutor;
import com.zoho.agent.framework.Scheduler;
import com.zoho.agent.framework.ZAClient;
import com.zoho.agent.framework.communication.AbstractAgentDataSender;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.system.duckdb.AgentPurgeOldTaskDetails;
import com.zoho.agent.system.duckdb.AgentRetryInCompleteTaskManager;
import com.zoho.agent.system.log.LogBackupManager;
import com.zoho.agent.system.monitor.AgentHardwareInfoMonitor;
import com.zoho.agent.utils.AgentAPI;
import com.zoho.agent.utils.AgentUtils;
import com.zoho.agent.utils.AsyncFileCleaner;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigDataReceiver extends AbstractAgentDataSender {

    private static final Logger LOGGER = Logger.getLogger(ConfigDataReceiver.class.getName());

    /**
     * When true, a successful fetch skips the startup sequence and only processes tasks; it is set
     * through the boolean constructor.
     */
    public boolean updateConfig = false;

    /**
     * Per-instance guard so startup runs at most once for this receiver; a retry caused by a later
     * failure, such as in task processing, does not schedule the services twice.
     */
    private boolean servicesStarted = false;

    ConfigDataReceiver() {
        // Appends the configuration endpoint path to the base url inherited from the sender.
        url = url + AgentAPI.CONFIG_DATA_RECEIVER.getUrl();
    }

    ConfigDataReceiver(boolean action) {
        this();
        updateConfig = action;
    }

    private static void scheduleLogsBackup() {
        String environment = AgentConfigCache.getConfigProperty("ENVIRONMENT");
        // Backup runs when the flag is set or when ENVIRONMENT is LOCAL or PRELOCAL, whatever the
        // flag says; the flag defaults to "false".
        boolean isBackupEnabled = Boolean.parseBoolean(AgentConfigCache.getConfigProperty("LOGS_BACKUP_ENABLED", "false"))
                || environment.equals("LOCAL")
                || environment.equals("PRELOCAL");
        if (isBackupEnabled) {
            try {
                // The interval is in seconds, default 3600. With the default, the first backup
                // runs 60,000 ms after scheduling and then every 3,600,000 ms; a non-numeric value
                // throws here and is logged below.
                long intervalSecs = Long.parseLong(AgentConfigCache.getConfigProperty("LOGS_BACKUP_SCHEDULE_TIME", "3600"));
                Scheduler.getInstance().scheduleRepetitiveTask(
                        new LogBackupManager(),
                        60000L,
                        intervalSecs * 1000L
                );
                LOGGER.log(Level.INFO, "Scheduled log backup every {0} seconds", intervalSecs);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Failed to schedule log backup", e);
            }
        } else {
            LOGGER.info("Log backup is disabled. Skipping scheduling.");
        }
    }

    @Override
    protected void transferData() throws Exception {
        LOGGER.log(Level.INFO, "[ ConfigDataReceiver ] Configuration - Started ]");
        boolean processInterrupted;
        long startTime = System.currentTimeMillis();
        // Keep retrying on failure for up to two hours
        do {
            processInterrupted = false;
            try {
                // The elapsed check runs only after the 30 s sleep, so a failure at 7,195,000 ms
                // elapsed sleeps and then ends the loop at about 7,225,000 ms. The exception is
                // not rethrown, so the caller sees a normal return once time runs out.
                processConfigData();
            } catch (Exception e) {
                String msg = e.getMessage();
                LOGGER.log(Level.SEVERE, "ConfigDataReceiver processConfigData failed. Exception: {0} Retrying after 30 sec.", msg);
                // 401 and 422 are detected only by text in the exception message. For them
                // shutdown is requested instead of sleeping, and the attempt is still marked
                // failed for the loop condition.
                if (msg != null && (msg.contains("HttpStatusCode 401") || msg.contains("HttpStatusCode 422"))) {
                    LOGGER.log(Level.SEVERE, "ConfigDataReceiver processConfigData received responseCode: 401/422. Going to shutdown the agent", e);
                    AgentUtils.shutDownAgentOnError();
                } else {
                    Thread.sleep(30000L);
                }
                processInterrupted = true;
            }
        } while (processInterrupted && System.currentTimeMillis() - startTime <= 7200000L);
    }

    private void processConfigData() throws Exception {
        paramValues = getConfigDataReceiverParamsMap();
        ZAClient zaClient = ZAClient.getInstance();
        HashMap respObj = zaClient.configDataReceiver(url, paramValues);
        HashMap headerMap = (HashMap) respObj.get("RESPONSE_HEADER");

        // A missing agentKey throws below, which transferData treats as a retryable failure.
        if (headerMap.get("agentKey") != null) {
            String rspDataString = (String) respObj.get("RESPONSE_STRING");
            LOGGER.log(Level.INFO, "[ ConfigDataReceiver ] Configuration - Success ] Response String Length : {0}", rspDataString.length());
            LOGGER.log(Level.INFO, "[ ConfigDataReceiver ] From updateConfig :  {0}", this.updateConfig);
            String updateProp = (String) headerMap.get("UPDATEPROP");
            // A reply flagged UPDATEPROP true only logs, and startup is skipped even for a fresh
            // receiver; pending tasks are still processed below.
            if (updateProp != null && updateProp.equals("true")) {
                LOGGER.log(Level.INFO, "[ ConfigDataReceiver ] UPDATEPROP :  {0}", updateProp);
            } else if (this.updateConfig == false && !servicesStarted) {
                LOGGER.log(Level.INFO, "[ ConfigDataReceiver ][ Starting WMS Connection ]");
                // Properties are loaded before the scheduling steps, each of which reads its
                // intervals from AgentConfigCache. If this or the connection setup throws,
                // servicesStarted stays false and the next retry repeats the whole sequence.
                AgentConfigCache.loadConfigProperties();
                AgentTaskExecutor.initializeDMSConnection();
                initiateStatusUpdater();
                checkAndRetryInCompleteTask();
                scheduleMetaPurge();
                scheduleLogsBackup();
                scheduleHardWareInfoLog();
                AsyncFileCleaner.startAsyncFileCleanerThread();
                servicesStarted = true;
            }

            // Runs whether or not startup happened; the whole response body is passed on only when
            // the header value is exactly the string "true".
            if (headerMap.get("AGENT_TASK_AVALABLE") != null && headerMap.get("AGENT_TASK_AVALABLE").equals("true")) {
                AgentStatusCheck.processTask(rspDataString);
            }
        } else {
            throw new Exception("Agentuid is null.");
        }
    }


    public void initiateStatusUpdater() {
        try {
            // Starts the status check immediately and repeats it every PROBE_STATUS_UPDATE_TIME
            // seconds. There is no default, so a non-numeric value makes parseLong throw and no
            // status check is scheduled.
            Scheduler.getInstance().scheduleRepetitiveTask(
                    new AgentStatusCheck(),
                    TimeUnit.SECONDS.toMillis(0),
                    TimeUnit.SECONDS.toMillis(Long.parseLong(AgentConfigCache.getConfigProperty("PROBE_STATUS_UPDATE_TIME")))
            );
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while creating the schedular for the status update", e);
        }
    }

    private void checkAndRetryInCompleteTask() {
        try {
            // Startup delays are staggered: 1 s here, 30 s for the purge, 60 s for the log backup
            // and 90 s for hardware logging.
            Scheduler.getInstance().scheduleOneTimeTask(new AgentRetryInCompleteTaskManager(), TimeUnit.SECONDS.toMillis(1));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while creating the scheduler for the status update", e);
        }
    }

    private void scheduleMetaPurge() {
        try {
            // The default is 3600 s, so the purge first runs 30 s after scheduling and then every
            // 3,600,000 ms.
            long purgeScheduleTimeSec = Long.parseLong(AgentConfigCache.getConfigProperty("META_PURGE_SCHEDULE_TIME", "3600"));
            long initialDelayMillis = TimeUnit.SECONDS.toMillis(30);
            long intervalMillis = TimeUnit.SECONDS.toMillis(purgeScheduleTimeSec);
            Scheduler.getInstance().scheduleRepetitiveTask(new AgentPurgeOldTaskDetails(), initialDelayMillis, intervalMillis);
            LOGGER.log(Level.INFO, "Meta purge scheduled every {0} seconds", purgeScheduleTimeSec);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while scheduling meta purge", ex);
        }
    }

    private void scheduleHardWareInfoLog() {
        try {
            // Enabled unless the property holds something other than "true" (ignoring case). The
            // default interval of 86400 s gives one run per day, the first 90 s after scheduling.
            boolean isLoggingEnabled = Boolean.parseBoolean(AgentConfigCache.getConfigProperty("ENABLE_HARDWARE_LOGGING", "true"));
            if (isLoggingEnabled) {
                long hardwareLoggingInterval = Long.parseLong(AgentConfigCache.getConfigProperty("HARDWARE_LOGGING_SCHEDULE_INTERVAL", "86400"));
                long initialDelayMillis = TimeUnit.SECONDS.toMillis(90);
                long intervalMillis = TimeUnit.SECONDS.toMillis(hardwareLoggingInterval);
                Scheduler.getInstance().scheduleRepetitiveTask(new AgentHardwareInfoMonitor(), initialDelayMillis, intervalMillis);
                LOGGER.log(Level.INFO, "Hardware info logging scheduled every {0} seconds", hardwareLoggingInterval);
            } else {
                LOGGER.info("Hardware info logging is disabled.");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while scheduling hardware info logging", ex);
        }
    }
}
