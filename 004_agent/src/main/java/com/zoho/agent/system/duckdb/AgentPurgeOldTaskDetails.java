package com.zoho.agent.system.duckdb;

import com.zoho.agent.framework.task.intrface.AgentTask;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.WeekFields;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentPurgeOldTaskDetails implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(AgentPurgeOldTaskDetails.class.getName());
    private static boolean isCompactDatabaseDoneThisWeek = false;

    private static volatile boolean isMaintenanceInProgress = false;
    private static int maintenanceRanCount = 0;
    private static int lastCompactDatabaseWeek = -1;

    /**
     * Checks if database maintenance is currently in progress.
     *
     * @return true if maintenance is ongoing, false otherwise.
     */
    public static boolean isMaintenanceInProgress() {
        return isMaintenanceInProgress;
    }

    @Override
    public void run() {
        LOGGER.info("Starting purge of old task details");


        if (!Boolean.parseBoolean(AgentConfigCache.getConfigProperty("ENABLE_DUCK_DB_META_FLOW", "true"))) {
            LOGGER.info("DuckDB meta flow is disabled. Skipping purge and maintenance.");
            return;
        }
        
        resetCheckpointFlagIfNewWeek();

        long purgeTimeMillis = calculatePurgeTime();
        deleteOldRecords(purgeTimeMillis);
        performDatabaseMaintenance();
    }

    /**
     * Retrieves a long value from the configuration cache.
     *
     * @param key          The key to retrieve from the cache.
     * @param defaultValue The default value to use if the key is missing.
     * @return The parsed long value from the cache.
     */
    private long getConfiguredValue(String key, String defaultValue) {
      
        return Long.parseLong(AgentConfigCache.getConfigProperty(key,defaultValue));
    }

     /**
     * Determines the timestamp (in milliseconds) before which old task records should be purged.
     *
     * Uses:
     * - DEFAULT_META_PURGE_DAYS and DEFAULT_META_PURGE_HOURS to calculate retention period.
     * - META_PURGE_HOURS_ENABLE to decide whether to use hours or days.
     *
     * @return The epoch timestamp in milliseconds.
     */
    private long calculatePurgeTime() {
        long retentionDays = getConfiguredValue("DEFAULT_META_PURGE_DAYS", "30");
        long retentionHours = getConfiguredValue("DEFAULT_META_PURGE_HOURS", "12");
        boolean isHourlyPurgeEnabled = Boolean.parseBoolean(AgentConfigCache.getConfigProperty("META_PURGE_HOURS_ENABLE", "false"));

        if (isHourlyPurgeEnabled) {
            return Instant.now().minus(retentionHours, ChronoUnit.HOURS).toEpochMilli();
        } else {
            return Instant.now().minus(retentionDays, ChronoUnit.DAYS).toEpochMilli();
        }
    }

    /**
     * Deletes records older than the provided timestamp (in milliseconds).
     *
     * @param purgeTimeMillis The timestamp in milliseconds before which tasks should be purged.
     */
    private void deleteOldRecords(long purgeTimeMillis) {
        try {
            LOGGER.log(Level.INFO, "Purging old task details older than: {0} ms", String.valueOf(purgeTimeMillis));
            DuckDBAPI.deleteOldTasks(purgeTimeMillis);
            LOGGER.log(Level.INFO, "Purge completed.");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error during task purge", e);
        }
    }

     /**
     * Checks if a new week has started and resets the compact database flag accordingly.
     */
    private void resetCheckpointFlagIfNewWeek() {
        int currentWeek = getCurrentWeekOfYear();
        if (currentWeek != lastCompactDatabaseWeek) {
            LOGGER.info("New week detected. Resetting compact database flag.");
            isCompactDatabaseDoneThisWeek = false;
        }
    }

    /**
     * Returns the current week of the year based on the default locale.
     *
     * @return The current week number.
     */
    private int getCurrentWeekOfYear() {
        return LocalDate.now().get(WeekFields.of(Locale.getDefault()).weekOfYear());
    }

    /**
     * Performs database maintenance tasks including compaction or checkpointing,
     * depending on the day of the week and whether there are active tasks.
     * Skips the run if maintenance is already in progress.
     */
    private synchronized void performDatabaseMaintenance() {
        if (isMaintenanceInProgress) {
            LOGGER.warning("Maintenance already in progress. Skipping...");
            return;
        }
        isMaintenanceInProgress = true;
        try {
            boolean hasActiveTasks = !AgentTask.getActiveTasks().isEmpty();
            DayOfWeek dayOfWeek = LocalDate.now().getDayOfWeek();

            if (dayOfWeek == DayOfWeek.SUNDAY) {
                handleMaintenance(hasActiveTasks);
            } else {
                handleRegularCheckpoint(hasActiveTasks);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error during database maintenance", e);
        } finally {
            isMaintenanceInProgress = false;
        }
    }

    /**
     * Handles maintenance logic on Sundays.
     * Executes database compaction if not already done this week and there are no active tasks.
     * If there are active tasks, compaction logic can either be skipped or executed in the second run
     */
    private void handleMaintenance(boolean hasActiveTasks) {
        maintenanceRanCount++;

        if (!isCompactDatabaseDoneThisWeek) {
            if (!hasActiveTasks) {
                LOGGER.info("First run on maintenance with no active tasks. Running compaction.");
                runDatabaseCompaction();
            } else {
                if (maintenanceRanCount == 1) {
                    LOGGER.info("Skipping first compaction due to active tasks. Will force in second run.");
                } else if (maintenanceRanCount == 2) {
                    LOGGER.info("Second run on maintenance. Forcing database compaction.");
                    runDatabaseCompaction();
                } else {
                    LOGGER.info("Maintenance compaction already completed. Running checkpoint.");
                    runDatabaseCheckpoint();
                }
            }
        } else {
            LOGGER.info("Compaction already completed this week. Running checkpoint.");
            maintenanceRanCount = 0;
            runDatabaseCheckpoint();
        }
    }

    /**
     * Runs a regular checkpoint if there are no active tasks.
     * Skips maintenance if tasks are still active.
     *
     * @param hasActiveTasks Whether there are currently active tasks.
     */
    private void handleRegularCheckpoint(boolean hasActiveTasks) {
        if (!hasActiveTasks) {
            runDatabaseCheckpoint();
        } else {
            LOGGER.info("Skipping maintenance due to active tasks.");
        }
    }

    /**
     * Executes a database compaction operation for task metadata.
     * Updates internal flags to reflect compaction completion for the current week.
     *
     */
    private void runDatabaseCompaction() {
        int currentWeek = getCurrentWeekOfYear();
        LOGGER.info("Performing CompactDatabase for Week " + currentWeek);
        DuckDBAPI.compactDatabase(DuckDBConstants.MetaDBNames.TaskInfoDetails.getName());
        isCompactDatabaseDoneThisWeek = true;
        lastCompactDatabaseWeek = currentWeek;
        maintenanceRanCount = 0;
    }

    /**
     * Executes a regular database checkpoint operation for task metadata.
     */
    private void runDatabaseCheckpoint() {
        LOGGER.info("Running CHECKPOINT as part of regular maintenance.");
        DuckDBAPI.checkPointDatabase(DuckDBConstants.MetaDBNames.TaskInfoDetails.getName());
    }

  
}
