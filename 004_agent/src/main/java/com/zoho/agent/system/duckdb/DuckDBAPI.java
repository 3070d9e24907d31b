/*
 * Keeps the agent's DuckDB task-tracking database up to date and maintains its files, using only
 * static methods. At startup, init compacts each existing meta database and then loads the JSON
 * meta config on a worker thread, waiting at most five seconds. It records the outcome in the
 * ENABLE_DUCK_DB_META_FLOW property. The task lifecycle methods write TaskDetails rows (one per
 * task) and TaskObjectDetails rows (one per task and object pair) as a task is queued, started,
 * retried, uploaded, completed or failed. Most of them go through DuckDBUtil.executeIfAllowed,
 * open a fresh connection on every call, and are timed by one shared metrics timer. Purge,
 * checkpoint and compaction pause every agent thread pool while they touch the files, and a CSV
 * export streams any query result into a zip file.
 */
package com.zoho.agent.system.duckdb;

import com.codahale.metrics.Timer;
import com.zoho.agent.framework.DataUploader;
import com.zoho.agent.framework.threadpool.AgentThreadPoolExecutor;
import com.zoho.agent.system.duckdb.queries.AgentConfig.AgentConfigQuery;
import com.zoho.agent.system.duckdb.queries.taskInfoDetails.TaskInfoDetailsQuery;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentUtils;
import com.zoho.agent.utils.FileUtil;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.csv.CSVPrinter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the constant interfaces so that names such as AGENT_RETRY_ALLOWED_TASK can be used
 * unqualified; the class holds no instance state.
 */
public class DuckDBAPI implements DuckDBConstants, AgentConfigQuery, TaskInfoDetailsQuery {

    private static final Logger LOGGER = Logger.getLogger(DuckDBAPI.class.getName());

    /**
     * Agent IDs for which init first deletes the whole DuckDB folder before any compaction or
     * config loading.
     */
    private static final Set<String> NEW_AGENT_IDS = Set.of("AGENT", "DCAGENT");

    /**
     * One timer shared by every database method here, registered as db.task.timer; each
     * try-with-resources block times the whole block, including opening the connection.
     */
    private static final Timer DB_TASK_TIMER = AgentConstants.METRIC_REGISTRY.timer("db.task.timer");

    /**
     * Gets the meta databases ready once at startup and decides whether the DuckDB meta flow stays
     * enabled for the run.
     */
    public static void init() {

        String agentId = AgentConstants.getAgentID();
        // The folder is removed only for the two listed IDs, and outside the executeIfAllowed
        // gate, so this happens even when the gated work below does not run.
        if (NEW_AGENT_IDS.contains(agentId)) {
            LOGGER.log(Level.INFO, "Cleanup for older version meta folder is started.");
            FileUtil.deleteFileIfExists(AgentConstants.DUCK_DB_FOLDER_PATH);
        }

        DuckDBUtil.executeIfAllowed(() -> {
            // Compaction runs before the config is processed, and only for databases whose file
            // already exists, so a first run with no files skips straight to config loading.
            for (MetaDBNames metaDB : MetaDBNames.values()) {

                Path dbFile = Paths.get(DuckDBUtil.getDBFilePath(metaDB.getName()));

                if (Files.exists(dbFile)) {
                    LOGGER.log(Level.INFO, "Compacting database: {0}", metaDB.getName());
                    compactDatabase(metaDB.getName());
                }
            }

            Path configPath = Paths.get(AgentConstants.DUCK_DB_META_CONFIG);
            // A missing config leaves the ENABLE_DUCK_DB_META_FLOW property untouched, because
            // neither branch below is reached.
            if (Files.notExists(configPath)) {
                LOGGER.log(Level.INFO, "The DB meta config JSON file doesn't exist.");
                return;
            }

            try {
                FileUtil.checkAndCreateFolder(AgentConstants.DUCK_DB_FOLDER_PATH);
                // A dedicated single-thread executor lets the config load be bounded by future.get
                // with a timeout without blocking startup indefinitely.
                ExecutorService executor = Executors.newSingleThreadExecutor();

                Future<?> future = executor.submit(() -> processDbMetaConfig(configPath));

                try {
                    // Success sets ENABLE_DUCK_DB_META_FLOW to true; each failure branch below
                    // sets it to false instead, so the property reflects the outcome of this run.
                    future.get(5, TimeUnit.SECONDS);
                    LOGGER.log(Level.INFO, "DB Meta config initialization completed.");
                    AgentUtils.modifyProperty("ENABLE_DUCK_DB_META_FLOW", "true", "ADD_PROPERTY");
                    LOGGER.log(Level.INFO, "Enabled the duckdb meta flow.");
                } catch (TimeoutException e) {
                    LOGGER.log(Level.WARNING, "DB Meta config initialization timed out after 5 seconds. Skipping...");
                    disableDuckDbFlow();
                    // cancel(true) interrupts the worker, and shutdownNow in the finally also
                    // interrupts it; neither waits for the load to actually stop.
                    future.cancel(true);
                } catch (ExecutionException e) {
                    // processDbMetaConfig wraps its own failures in a RuntimeException, which
                    // arrives here wrapped again, so getCause gives that RuntimeException rather
                    // than the original error.
                    LOGGER.log(Level.SEVERE, "DB Meta config initialization failed", e.getCause());
                    disableDuckDbFlow();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so that callers further up still see the
                    // interruption after it has been logged.
                    Thread.currentThread().interrupt();
                    LOGGER.log(Level.SEVERE, "DB Meta config initialization was interrupted", e);
                    disableDuckDbFlow();
                } finally {
                    executor.shutdownNow();
                }

            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception occurred while initializing the meta database", ex);
            }
        });
    }

    /**
     * Reads the config file as a JSON array and applies each entry through
     * DuckDBUtil.processDatabaseConfig in array order.
     */
    private static void processDbMetaConfig(Path configPath) {
        try {
            String dbMetaConfig = Files.readString(configPath);
            JSONArray databasesConfig = new JSONArray(dbMetaConfig);
            LOGGER.log(Level.INFO, "The DB Meta config initialization has started.");
            for (int i = 0; i < databasesConfig.length(); i++) {
                JSONObject dbConfig = databasesConfig.optJSONObject(i);
                // optJSONObject yields null for entries that are not JSON objects, so such entries
                // are skipped rather than failing the whole load.
                if (dbConfig != null) {
                    DuckDBUtil.processDatabaseConfig(dbConfig);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while processing DB Meta config", ex);
            // Rethrowing turns any parse or apply error into an ExecutionException for init, which
            // then disables the flow.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Sets the property to false rather than removing it, so a later read sees an explicit
     * disabled value.
     */
    private static void disableDuckDbFlow() {
        AgentUtils.modifyProperty("ENABLE_DUCK_DB_META_FLOW", "false", "ADD_PROPERTY");
        LOGGER.log(Level.WARNING, "Disabled the duckdb meta flow.");
    }

    /**
     * Records that a task has arrived, with the current time as Task_Received_Time and status
     * IN_QUEUE. This is the row that every later update method matches by Task_Id.
     */
    public static void insertTaskDetailsRecord(String taskId) {
        DuckDBUtil.executeIfAllowed(taskId, id -> {
            LOGGER.log(Level.FINE, "Submitting new task. Task ID: {0}", new Object[]{taskId});
            try (Timer.Context context = DB_TASK_TIMER.time();
                 Connection conn = DuckDBUtil.getConnection(MetaDBNames.TaskInfoDetails.getName());
                 PreparedStatement preparedStatement = conn.prepareStatement("INSERT INTO TaskDetails (Task_Id, Task_Received_Time, STATUS) VALUES (?, ?, ?);")) {
                preparedStatement.setString(1, taskId);
                // Task_Received_Time is wall-clock milliseconds; fetchTaskIdForRetry and the purge
                // compare it against other millisecond values.
                preparedStatement.setLong(2, System.currentTimeMillis());
                preparedStatement.setLong(3, TaskStatus.IN_QUEUE.getStatus());

                int rowsInserted = preparedStatement.executeUpdate();
                if (rowsInserted > 0) {
                    LOGGER.log(Level.FINE, "New task Record inserted for the task id :: {0}", new Object[]{taskId});
                } else {
                    LOGGER.log(Level.FINE, "Failed to inserted task record for the taskId :: {0}", new Object[]{taskId});
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception occurred while updating the task info for the taskId :: {0}", taskId);
                LOGGER.log(Level.SEVERE, "Error :: ", ex);
            }
        });
    }

    /**
     * Marks the task IN_PROGRESS, stamping the start time and the task type; fetchTaskIdForRetry
     * later filters on that type. When no row exists, nothing changes and only a FINE log is
     * written.
     */
    public static void updateTaskStartedInfo(String taskId, String taskType) {
        DuckDBUtil.executeIfAllowed(taskId, id -> {
            LOGGER.log(Level.FINE, "Updating task status. Task ID: {0}", new Object[]{taskId});
            try (Timer.Context context = DB_TASK_TIMER.time();
                 Connection conn = DuckDBUtil.getConnection(MetaDBNames.TaskInfoDetails.getName());
                 PreparedStatement preparedStatement = conn.prepareStatement("UPDATE TaskDetails SET Task_Started_Time = ?, Task_Type = ?, Status = ? WHERE Task_Id = ?")) {

                preparedStatement.setLong(1, System.currentTimeMillis());
                preparedStatement.setString(2, taskType);
                preparedStatement.setInt(3, TaskStatus.IN_PROGRESS.getStatus());
                preparedStatement.setString(4, taskId);

                int rowsAffected = preparedStatement.executeUpdate();
                if (rowsAffected > 0) {
                    LOGGER.log(Level.FINE, "Successfully updated task details for Task ID: {0}", taskId);
                } else {
                    LOGGER.log(Level.FINE, "No task found with Task ID: {0}, to update the task started info", taskId);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception occurred while updating the task start info for the taskId :: {0}", taskId);
                LOGGER.log(Level.SEVERE, "Error :: ", ex);
            }
        });
    }

    /**
     * Marks a task as retried. Retry_Count is incremented inside the UPDATE itself, so no separate
     * read of the current count is needed. For example, a row at 0 becomes 1 after one call and 2
     * after a second.
     */
    public static void updateTaskRetryStartedInfo(String taskId) {
        DuckDBUtil.executeIfAllowed(taskId, id -> {
            try (Timer.Context context = DB_TASK_TIMER.time();
                 Connection conn = DuckDBUtil.getConnection(MetaDBNames.TaskInfoDetails.getName());
                 PreparedStatement preparedStatement = conn.prepareStatement("UPDATE TaskDetails SET Task_Retry_Time = ?, Retry_Count = Retry_Count + 1, Status = ? WHERE Task_Id = ?")) {

                preparedStatement.setLong(1, System.currentTimeMillis());
                preparedStatement.setInt(2, TaskStatus.RETRY_STARTED.getStatus());
                preparedStatement.setString(3, taskId);

                int rowsAffected = preparedStatement.executeUpdate();
                if (rowsAffected > 0) {
                    LOGGER.log(Level.FINE, "Successfully updated task details for Task ID: {0}", taskId);
                } else {
                    LOGGER.log(Level.FINE, "No task found with Task ID: {0}, to update the task started info", taskId);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception occurred while updating the task retry info for the taskId :: {0}", taskId);
                LOGGER.log(Level.SEVERE, "Error :: ", ex);
            }
        });
    }

    /**
     * Overwrites only the Status column of the task row; used by the retry-exceeded and failed
     * paths with their own status codes.
     */
    private static void updateTaskStatus(String taskId, int status) {
        DuckDBUtil.executeIfAllowed(taskId, id -> {
            try (Timer.Context context = DB_TASK_TIMER.time();
                 Connection conn = DuckDBUtil.getConnection(MetaDBNames.TaskInfoDetails.getName());
                 PreparedStatement preparedStatement = conn.prepareStatement("UPDATE TaskDetails SET Status = ? WHERE Task_Id = ?")) {
                preparedStatement.setInt(1, status);
                preparedStatement.setString(2, taskId);

                int rowsAffected = preparedStatement.executeUpdate();
                if (rowsAffected > 0) {
                    LOGGER.log(Level.FINE, "Successfully updated task status for Task ID: {0}", taskId);
                } else {
                    LOGGER.log(Level.FINE, "No task found with Task ID: {0}, to update the task status info", taskId);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception occurred while updating the task status info for the taskId :: {0}", taskId);
                LOGGER.log(Level.SEVERE, "Error :: ", ex);
            }
        });
    }

    /**
     * Marks every object of the task as FAILED, but only rows whose status is currently one of the
     * literal codes 1 or 2; rows with any other status keep their value.
     */
    private static void updateFailureToTaskInProgressObjectStatus(String taskId) {
        DuckDBUtil.executeIfAllowed(taskId, id -> {
            try (Timer.Context context = DB_TASK_TIMER.time();
                 Connection conn = DuckDBUtil.getConnection(MetaDBNames.TaskInfoDetails.getName());
                 PreparedStatement preparedStatement = conn.prepareStatement("UPDATE TaskObjectDetails SET Status = ? WHERE Task_Id = ? and Status in (1,2)")) {
                preparedStatement.setInt(1, TaskObjectStatus.FAILED.getStatus());
                preparedStatement.setString(2, taskId);

                int rowsAffected = preparedStatement.executeUpdate();
                if (rowsAffected > 0) {
                    LOGGER.log(Level.INFO, "Successfully updated failure to task object status for Task ID: {0}", taskId);
                } else {
                    LOGGER.log(Level.INFO, "No task found with Task ID: {0}, to update the task failure object status info", taskId);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception occurred while updating the task status object info for the taskId :: {0}", taskId);
                LOGGER.log(Level.SEVERE, "Error :: ", ex);
            }
        });
    }

    /**
     * Runs two independently gated updates, task row first and then object rows, each on its own
     * connection, so one can succeed while the other fails.
     */
    public static void updateTaskRetryExceededStatus(String taskId) {
        LOGGER.log(Level.INFO, "Task retry limit has been exceed for the taskID :: {0}", taskId);
        updateTaskStatus(taskId, TaskStatus.RETRY_LIMIT_EXCEEDED.getStatus());
        updateFailureToTaskInProgressObjectStatus(taskId);
    }

    /**
     * Same two-step update as the retry-exceeded path but with FAILED as the task status; the INFO
     * log is written even if either update failed.
     */
    public static void updateTaskFailedStatus(String taskId) {
        updateTaskStatus(taskId, TaskStatus.FAILED.getStatus());
        updateFailureToTaskInProgressObjectStatus(taskId);
        LOGGER.log(Level.INFO, "Task status updated to FAILED for Task ID: {0}", taskId);
    }

    /**
     * Stamps the completion time and sets COMPLETED; object rows are not touched here.
     */
    public static void updateTaskCompletedInfo(String taskId) {
        DuckDBUtil.executeIfAllowed(taskId, id -> {
            try (Timer.Context context = DB_TASK_TIMER.time();
                 Connection conn = DuckDBUtil.getConnection(MetaDBNames.TaskInfoDetails.getName());
                 PreparedStatement preparedStatement = conn.prepareStatement("UPDATE TaskDetails SET Task_Completed_Time = ?, STATUS = ? WHERE Task_Id = ?")) {
                preparedStatement.setLong(1, System.currentTimeMillis());
                preparedStatement.setInt(2, TaskStatus.COMPLETED.getStatus());
                preparedStatement.setString(3, taskId);

                int rowsAffected = preparedStatement.executeUpdate();
                if (rowsAffected > 0) {
                    LOGGER.log(Level.FINE, "Successfully updated task details for Task ID: {0}", taskId);
                } else {
                    LOGGER.log(Level.FINE, "No task found with Task ID: {0}, to update the task completed info", taskId);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception occurred while updating the task completed info for the taskId :: {0}", taskId);
                LOGGER.log(Level.SEVERE, "Error :: ", ex);
            }
        });
    }

    /**
     * Starts tracking one object of a task with status READ_STARTED and the current time as
     * Read_Start_Time.
     */
    public static void insertTaskObjectDetails(String taskId, long objId) {
        DuckDBUtil.executeIfAllowed(taskId, id -> {
            try (Timer.Context context = DB_TASK_TIMER.time();
                 Connection conn = DuckDBUtil.getConnection(MetaDBNames.TaskInfoDetails.getName());
                 PreparedStatement preparedStatement = conn.prepareStatement("INSERT INTO TaskObjectDetails (Task_Id , OBJID, Read_Start_Time, Status) VALUES (?, ?, ?, ?)")) {

                // Removing any earlier row for the same taskId and objId first makes a repeated
                // read replace that row, so at most one row remains for the pair after a
                // successful call.
                deleteTaskObjectDetails(conn, taskId, objId);

                preparedStatement.setString(1, taskId);
                preparedStatement.setLong(2, objId);
                preparedStatement.setLong(3, System.currentTimeMillis());
                preparedStatement.setLong(4, TaskObjectStatus.READ_STARTED.getStatus());

                int rowsInserted = preparedStatement.executeUpdate();
                if (rowsInserted > 0) {
                    LOGGER.log(Level.FINE, "Successfully inserted task record for the taskId :: {0} to the ObjId :: {1}", new Object[]{taskId, String.valueOf(objId)});
                } else {
                    LOGGER.log(Level.FINE, "Failed to inserted task record for the taskId :: {0} to the ObjId :: {1}", new Object[]{taskId, String.valueOf(objId)});
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception occurred while inserting the task object details for the taskId :: {0}, and objId :: {1}", new Object[]{taskId, String.valueOf(objId)});
                LOGGER.log(Level.SEVERE, "Error :: ", ex);
            }
        });

    }

    /**
     * Deletes on the caller's connection and throws SQLException to it, so a failed delete aborts
     * the insert in insertTaskObjectDetails.
     */
    private static void deleteTaskObjectDetails(Connection conn, String taskId, long objId) throws SQLException {
        try (PreparedStatement deleteStmt = conn.prepareStatement("DELETE FROM TaskObjectDetails where Task_Id = ? and OBJID = ?")) {
            deleteStmt.setString(1, taskId);
            deleteStmt.setLong(2, objId);
            deleteStmt.executeUpdate();
        }
    }

    /**
     * Moves an object row to UPLOAD_STARTED with the current time; a missing row is only logged at
     * FINE.
     */
    public static void updateUploadStartTimeAndStatus(String taskId, long objId) {
        DuckDBUtil.executeIfAllowed(taskId, id -> {
            try (Timer.Context context = DB_TASK_TIMER.time();
                 Connection conn = DuckDBUtil.getConnection(MetaDBNames.TaskInfoDetails.getName());
                 PreparedStatement preparedStatement = conn.prepareStatement("UPDATE TaskObjectDetails SET Upload_Start_Time = ?, Status = ? WHERE Task_Id = ? AND OBJID = ?")) {
                preparedStatement.setLong(1, System.currentTimeMillis());
                preparedStatement.setInt(2, TaskObjectStatus.UPLOAD_STARTED.getStatus());
                preparedStatement.setString(3, taskId);
                preparedStatement.setLong(4, objId);

                int rowsUpdated = preparedStatement.executeUpdate();

                if (rowsUpdated > 0) {
                    LOGGER.log(Level.FINE, "Successfully updated the upload started record for the taskId :: {0} to the ObjId :: {1}", new Object[]{taskId, String.valueOf(objId)});
                } else {
                    LOGGER.log(Level.FINE, "No record found to update upload start for the taskId :: {0} to the ObjId :: {1}", new Object[]{taskId, String.valueOf(objId)});
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception occurred while updating the task object start time for the taskId :: {0}, and objId :: {1}", new Object[]{taskId, String.valueOf(objId)});
                LOGGER.log(Level.SEVERE, "Error :: ", ex);
            }
        });
    }

    /**
     * Unlike the start update, the caller supplies both the end time and the status, so this one
     * method records whichever final status the caller passes in.
     */
    public static void updateUploadEndTimeAndStatus(String taskId, long objId, long uploadEndTime, int status) {
        DuckDBUtil.executeIfAllowed(taskId, id -> {
            try (Timer.Context context = DB_TASK_TIMER.time();
                 Connection conn = DuckDBUtil.getConnection(MetaDBNames.TaskInfoDetails.getName());
                 PreparedStatement preparedStatement = conn.prepareStatement("UPDATE TaskObjectDetails SET Upload_End_Time = ?, Status = ? WHERE Task_Id = ? AND OBJID = ?")) {

                preparedStatement.setLong(1, uploadEndTime);
                preparedStatement.setInt(2, status);
                preparedStatement.setString(3, taskId);
                preparedStatement.setLong(4, objId);

                int rowsUpdated = preparedStatement.executeUpdate();

                if (rowsUpdated > 0) {
                    LOGGER.log(Level.FINE, "Successfully updated the upload end record for the taskId :: {0} to the ObjId :: {1}", new Object[]{taskId, String.valueOf(objId)});
                } else {
                    LOGGER.log(Level.FINE, "No record found to update upload end for the taskId :: {0} to the ObjId :: {1}", new Object[]{taskId, String.valueOf(objId)});
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception occurred while updating the task object end time for the taskId :: {0}, and objId :: {1}", new Object[]{taskId, String.valueOf(objId)});
                LOGGER.log(Level.SEVERE, "Error :: ", ex);
            }
        });
    }

    /**
     * Sets only the status to FAILED and leaves every timestamp column as it was.
     */
    public static void updateFailedObjectInfo(String taskId, long objId) {
        DuckDBUtil.executeIfAllowed(taskId, id -> {
            try (Timer.Context context = DB_TASK_TIMER.time();
                 Connection conn = DuckDBUtil.getConnection(MetaDBNames.TaskInfoDetails.getName());
                 PreparedStatement preparedStatement = conn.prepareStatement("UPDATE TaskObjectDetails SET Status = ? WHERE Task_Id = ? AND OBJID = ?")) {
                preparedStatement.setInt(1, TaskObjectStatus.FAILED.getStatus());
                preparedStatement.setString(2, taskId);
                preparedStatement.setLong(3, objId);

                int rowsUpdated = preparedStatement.executeUpdate();

                if (rowsUpdated > 0) {
                    LOGGER.log(Level.FINE, "Successfully updated the upload end record for the taskId :: {0} to the ObjId :: {1}", new Object[]{taskId, String.valueOf(objId)});
                } else {
                    LOGGER.log(Level.FINE, "No record found to update upload end for the taskId :: {0} to the ObjId :: {1}", new Object[]{taskId, String.valueOf(objId)});
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception occurred while updating the task object end time for the taskId :: {0}, and objId :: {1}", new Object[]{taskId, String.valueOf(objId)});
                LOGGER.log(Level.SEVERE, "Error :: ", ex);
            }
        });
    }

    /**
     * Returns true when the object row exists with a non-null status other than READ_STARTED. That
     * includes any later status such as UPLOAD_STARTED or FAILED. A missing row, a NULL status or
     * an SQLException all give false.
     */
    public static boolean isUploadStarted(String taskId, long objId) {
        return DuckDBUtil.executeIfAllowed(taskId, objId, (id, obj) -> {
            try (Timer.Context context = DB_TASK_TIMER.time();
                 Connection conn = DuckDBUtil.getConnection(MetaDBNames.TaskInfoDetails.getName());
                 PreparedStatement preparedStatement = conn.prepareStatement("SELECT Status FROM TaskObjectDetails WHERE Task_Id = ? AND OBJID = ?")) {

                preparedStatement.setString(1, taskId);
                preparedStatement.setLong(2, objId);

                try (ResultSet rs = preparedStatement.executeQuery()) {
                    if (rs.next()) {
                        int status = rs.getInt(1);
                        // getInt returns 0 for SQL NULL, so wasNull is needed to tell a real
                        // status 0 apart from a missing value.
                        if (!rs.wasNull()) {
                            return status != TaskObjectStatus.READ_STARTED.getStatus();
                        }
                    }
                }
            } catch (SQLException e) {
                LOGGER.log(Level.SEVERE, "Error occurred in fetching the task object status :: ", e);
            }
            return false;
        }, false);
    }

    /**
     * Returns true as soon as a TaskDetails row with a non-null Status exists for the task; the
     * status value itself is not compared with anything.
     */
    public static boolean isRetryTask(String taskId) {
        return DuckDBUtil.executeIfAllowed(taskId, id -> {
            try (Timer.Context context = DB_TASK_TIMER.time();
                 Connection conn = DuckDBUtil.getConnection(MetaDBNames.TaskInfoDetails.getName());
                 PreparedStatement preparedStatement = conn.prepareStatement("SELECT Status FROM TaskDetails WHERE Task_Id = ?")) {
                preparedStatement.setString(1, taskId);

                try (ResultSet rs = preparedStatement.executeQuery()) {
                    if (rs.next()) {
                        // The value is read only so that wasNull() reflects the status column
                        rs.getInt(1);
                        return !rs.wasNull();
                    }
                }
            } catch (SQLException e) {
                LOGGER.log(Level.SEVERE, "Error occurred in fetching the task status :: ", e);
            }
            return false;
        }, false);
    }

    /**
     * Returns the stored Retry_Count. Both a missing row and a NULL count give 0, because getInt
     * maps SQL NULL to 0.
     */
    public static int fetchRetryCountForTask(String taskId) {
        return DuckDBUtil.executeIfAllowed(taskId, id -> {
            try (Timer.Context context = DB_TASK_TIMER.time();
                 Connection conn = DuckDBUtil.getConnection(MetaDBNames.TaskInfoDetails.getName());
                 PreparedStatement preparedStatement = conn.prepareStatement("SELECT Retry_Count from TaskDetails WHERE Task_Id = ?")) {
                preparedStatement.setString(1, taskId);

                try (ResultSet rs = preparedStatement.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
            } catch (SQLException e) {
                LOGGER.log(Level.SEVERE, "Error occurred in fetching the task retry count :: ", e);
            }
            return 0;
        }, 0);
    }

    /**
     * Returns the tasks received before this agent started that still have the literal status 0 or
     * 1 and have never been retried. The list is limited to task types in
     * AGENT_RETRY_ALLOWED_TASK.
     */
    public static List<String> fetchTaskIdForRetry() {
        return DuckDBUtil.executeIfAllowed(() -> {
            try (Timer.Context context = DB_TASK_TIMER.time();
                 Connection conn = DuckDBUtil.getConnection(MetaDBNames.TaskInfoDetails.getName());
                 PreparedStatement preparedStatement = conn.prepareStatement("SELECT Task_Id, Task_Type from TaskDetails WHERE Status in (0, 1) and Retry_Count = 0 and Task_Received_Time < ?")) {
                List<String> taskIdList = new ArrayList<>();
                // Comparing with the agent startup time leaves out tasks received during the
                // current run.
                preparedStatement.setLong(1, AgentConstants.getAgentStartupTime());
                try (ResultSet rs = preparedStatement.executeQuery()) {
                    while (rs.next()) {
                        String taskType = rs.getString(2);
                        // Type filtering happens in Java rather than SQL, so rows with other types
                        // are still read and then dropped.
                        if(AGENT_RETRY_ALLOWED_TASK.contains(taskType)) {
                            taskIdList.add(rs.getString(1));
                        }
                    }
                }
                return taskIdList;
            } catch (SQLException e) {
                LOGGER.log(Level.SEVERE, "Error occurred in fetching the taskId for retry :: ", e);
            }
            return new ArrayList<>();
        }, new ArrayList<>());
    }

    /**
     * Returns at most 100 task IDs received before the threshold, with null IDs dropped. On an
     * SQLException it returns an empty list, which ends the purge loop in deleteOldTasks.
     */
    private static List<String> fetchTaskIdForPurge(long taskReceivedTimeThreshold) {
        try (Timer.Context context = DB_TASK_TIMER.time();
             Connection conn = DuckDBUtil.getConnection(MetaDBNames.TaskInfoDetails.getName());
             PreparedStatement preparedStatement = conn.prepareStatement("SELECT Task_Id FROM TaskDetails WHERE Task_Received_Time < ? LIMIT 100")) {
            preparedStatement.setLong(1, taskReceivedTimeThreshold);
            try (ResultSet rs = preparedStatement.executeQuery()) {
                List<String> taskIds = new ArrayList<>();
                while (rs.next()) {
                    String taskId = rs.getString(1);
                    if (taskId != null) {
                        taskIds.add(taskId);
                    }
                }
                return taskIds;
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Error occurred in fetching taskId for purge: ", e);
            return Collections.emptyList();
        }
    }

    /**
     * Deletes one batch of tasks and their object rows, returning only the number of TaskDetails
     * rows removed. An empty or null list returns 0 without touching the database.
     */
    private static int cleanupOldTaskEntries(List<String> taskIds) {
        if (taskIds == null || taskIds.isEmpty()) {
            LOGGER.info("No task IDs found for purge.");
            return 0;
        }

        // Task ids are written as escaped SQL string literals
        String taskIdString = taskIds.stream()
                .map(taskId -> "'" + taskId.replace("'", "''") + "'")
                .collect(Collectors.joining(","));
        // For example, IDs t1 and a'b become IN ('t1','a''b'), with each quote doubled inside the
        // literal.
        String purgeOldTaskEntries = String.format("DELETE FROM TaskDetails WHERE Task_Id IN (%s)", taskIdString);
        String purgeOldTaskObjectEntries = String.format("DELETE FROM TaskObjectDetails WHERE Task_Id IN (%s)", taskIdString);

        try (Timer.Context context = DB_TASK_TIMER.time();
             Connection conn = DuckDBUtil.getConnection(MetaDBNames.TaskInfoDetails.getName());
             Statement taskStatement = conn.createStatement()) {
            // Child rows in TaskObjectDetails are deleted before their parent TaskDetails rows, so
            // no object row is left pointing at a deleted task.
            int deletedTaskObjects = taskStatement.executeUpdate(purgeOldTaskObjectEntries);
            int deletedTasks = taskStatement.executeUpdate(purgeOldTaskEntries);
            LOGGER.log(Level.FINE, "Deleted {0} entries from TaskDetails table.", deletedTasks);
            LOGGER.log(Level.FINE, "Deleted {0} entries from TaskObjectDetails table.", deletedTaskObjects);
            return deletedTasks;
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Error occurred during cleanup process: ", e);
            // A failure returns 0, which stops the purge loop in deleteOldTasks even if old rows
            // remain.
            return 0;
        }
    }

    /**
     * Purges in batches of up to 100 until a batch removes no TaskDetails rows. For example, 250
     * old tasks give batches of 100, 100 and 50, then a fourth fetch returns nothing and the loop
     * ends with a total of 250.
     */
    public static void deleteOldTasks(long taskReceivedTimeThreshold) {
        int totalRecordsDeleted = 0;
        Instant start = Instant.now();
        int deleteRecords;
        do {
            List<String> taskIds = fetchTaskIdForPurge(taskReceivedTimeThreshold);
            deleteRecords = cleanupOldTaskEntries(taskIds);
            totalRecordsDeleted += deleteRecords;
        } while (deleteRecords > 0);
        LOGGER.info("Total records purged :: " + totalRecordsDeleted);
        LOGGER.info("Database PURGE completed in " + Duration.between(start, Instant.now()).toMillis() + " ms.");
    }

    /**
     * Forces DuckDB to checkpoint the named database while every agent thread pool is paused.
     */
    public static void checkPointDatabase(String databaseName) {
        Instant start = Instant.now();
        // The pause happens before the connection is opened, and the finally block always resumes
        // the pools, even when CHECKPOINT fails.
        AgentThreadPoolExecutor.pauseAllExecutors();
        try (Timer.Context context = DB_TASK_TIMER.time();
             Connection conn = DuckDBUtil.getConnection(databaseName);
             PreparedStatement stmt = conn.prepareStatement("CHECKPOINT;")) {
            stmt.execute();
            LOGGER.info("DuckDB CHECKPOINT operation completed successfully.");
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Error occurred while performing CHECKPOINT on DuckDB: ", e);
        } finally {
            AgentThreadPoolExecutor.resumeAllExecutors();
        }
        LOGGER.info("Database CHECKPOINT completed in " + Duration.between(start, Instant.now()).toMillis() + " ms.");
    }

    /**
     * Rebuilds a database file by copying its tables into a fresh sibling file and moving that
     * file over the original. Agent thread pools are paused throughout, and the finally block
     * resumes them on every exit path, including the early returns.
     */
    public static void compactDatabase(String databaseName) {
        Instant start = Instant.now();

        String databasePath = DuckDBUtil.getDBFilePath(databaseName);
        Path configPath = Paths.get(AgentConstants.DUCK_DB_META_CONFIG);

        // Compaction needs the table list from the meta config, so without that file the method
        // returns and changes nothing.
        if (Files.notExists(configPath)) {
            LOGGER.log(Level.INFO, "The DB meta config json file doesn't exist.");
            return;
        }
        try {
            String dbMetaConfig = Files.readString(configPath);
            JSONArray databasesConfig = new JSONArray(dbMetaConfig);

            String compactedDatabasePath = DuckDBUtil.getDBFilePath(databaseName + "_compacted");

            AgentThreadPoolExecutor.pauseAllExecutors();
            // Clean up any existing temporary file
            FileUtil.deleteFileIfExists(compactedDatabasePath);

            try (Timer.Context context = DB_TASK_TIMER.time();
                 Connection conn = DuckDBUtil.getConnection("");
                 Statement stmt = conn.createStatement()) {

                LOGGER.log(Level.INFO, "Starting database compaction for the database: {0}", databaseName);

                JSONObject dbConfig = null;

                // Selects the first config entry whose database field equals databaseName;
                // getString throws if an entry has no database field, which the outer catch logs.
                for (int i = 0; i < databasesConfig.length(); i++) {
                    if (databasesConfig.getJSONObject(i).getString("database").equals(databaseName)) {
                        dbConfig = databasesConfig.getJSONObject(i);
                        break;
                    }
                }

                if (dbConfig == null) {
                    LOGGER.log(Level.WARNING, "No config found for database: {0}", databaseName);
                    return;
                }

                // This is called before the ATTACH statements. The INSERT ... SELECT * copies
                // below rely on each listed table already existing in new_db with the same column
                // order as in old_db.
                DuckDBUtil.processDatabaseConfigForDBCompact(dbConfig);

                // Attach both old and new databases
                stmt.execute("ATTACH '" + databasePath.replace("'", "''") + "' AS old_db;");
                stmt.execute("ATTACH '" + compactedDatabasePath.replace("'", "''") + "' AS new_db;");

                // Get table details
                JSONArray tableDetails = dbConfig.getJSONArray("tableDetails");
                List<String> parentTables = new ArrayList<>();
                List<String> childTables = new ArrayList<>();
                // Holds one parent per child table: when a table lists several foreign keys, the
                // loop below keeps only the last fk_reference_table.
                Map<String, String> foreignKeyMap = new HashMap<>(); // Maps child -> parent

                for (int i = 0; i < tableDetails.length(); i++) {
                    JSONObject table = tableDetails.getJSONObject(i);
                    String tableName = table.getString("tableName");

                    // A table with a non-empty foreign_key array counts as a child and every other
                    // table as a parent. For example, TaskDetails with no keys and
                    // TaskObjectDetails referencing TaskDetails give parents [TaskDetails] and
                    // children [TaskObjectDetails].
                    if (table.has("foreign_key") && table.getJSONArray("foreign_key").length() > 0) {
                        childTables.add(tableName);
                        JSONArray foreignKeys = table.getJSONArray("foreign_key");

                        // Store the foreign key reference
                        for (int j = 0; j < foreignKeys.length(); j++) {
                            JSONObject fk = foreignKeys.getJSONObject(j);
                            foreignKeyMap.put(tableName, fk.getString("fk_reference_table"));
                        }
                    } else {
                        parentTables.add(tableName);
                    }
                }

                // Copy parent tables first
                for (String parentTable : parentTables) {
                    LOGGER.log(Level.INFO, "Copying parent table: {0}", parentTable);
                    stmt.execute("INSERT INTO new_db." + parentTable + " SELECT * FROM old_db." + parentTable + ";");
                }

                // Delete orphaned child records before copying
                for (String childTable : childTables) {
                    String parentTable = foreignKeyMap.get(childTable);
                    if (parentTable != null) {
                        LOGGER.log(Level.INFO, "Cleaning orphaned records from child table: {0}", childTable);
                        stmt.execute("DELETE FROM old_db." + childTable +
                                " WHERE Task_Id NOT IN (SELECT Task_Id FROM old_db." + parentTable + ");");
                    }
                }

                // Copy child tables after cleanup
                for (String childTable : childTables) {
                    LOGGER.log(Level.INFO, "Copying child table: {0}", childTable);
                    stmt.execute("INSERT INTO new_db." + childTable + " SELECT * FROM old_db." + childTable + ";");
                }

            } catch (SQLException e) {
                LOGGER.log(Level.SEVERE, "Error during database compaction", e);
                // After an SQL failure the original file is not replaced; the finally block still
                // resumes the thread pools.
                return;
            }

            // The move runs only after the connection's try block has closed, so this connection
            // no longer has either file open. REPLACE_EXISTING overwrites the original file with
            // the compacted one.
            try {
                LOGGER.info("Replacing old database file with compacted version...");
                Files.move(
                        Paths.get(compactedDatabasePath),
                        Paths.get(databasePath),
                        StandardCopyOption.REPLACE_EXISTING
                );
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Error replacing database file", e);
                return;
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Error occurred in compacting database file to the database :: {0}", databaseName);
            LOGGER.log(Level.SEVERE, "Exception :: {0}", exception);
        } finally {
            AgentThreadPoolExecutor.resumeAllExecutors();
        }

        // Reached only when the move succeeded; every early return skips this timing log.
        LOGGER.info("Database compaction completed in " + Duration.between(start, Instant.now()).toMillis() + " ms.");
    }

    /**
     * Runs a query on the named database and writes the result as a single CSV entry,
     * metaResult.csv, inside a new zip file at outZipFile, replacing any file already at that
     * path.
     */
    public static void executeQueryAndWriteAsCSV(String outZipFile, String databaseName, String query) throws SQLException, IOException {
        LOGGER.log(Level.INFO, "Meta query reading is started using the query :: {0}", query);

        // Resources close in reverse order, so the writer is closed first, flushing any buffered
        // CSV text into the zip stream, and the connection is closed last.
        try (Connection conn = DuckDBUtil.getConnection(databaseName);
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(query);
             FileOutputStream fos = new FileOutputStream(outZipFile);
             ZipOutputStream zipOut = new ZipOutputStream(fos);
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(zipOut))) {

            CSVPrinter csvPrinter = new CSVPrinter(writer);
            // Uses the same CSV strategy as DataUploader so the output follows that class's CSV
            // settings.
            csvPrinter.setStrategy(DataUploader.CSV_STRATEGY);

            zipOut.putNextEntry(new ZipEntry("metaResult.csv"));

            zipOut.setLevel(9);

            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();

            // The header row uses column indexes 1 through columnCount because JDBC columns are
            // numbered from 1; for example, three columns give indexes 1, 2 and 3.
            csvPrinter.println(IntStream.range(1, columnCount + 1)
                    .mapToObj(i -> DuckDBUtil.getColumnName(metaData, i))
                    .toArray(String[]::new));

            int rowCount = 0;
            while (rs.next()) {
                // Each value is converted to a string through DuckDBUtil.getValue, and rows are
                // streamed one at a time rather than collected in memory first.
                csvPrinter.println(IntStream.range(1, columnCount + 1)
                        .mapToObj(i -> DuckDBUtil.getValue(rs, i))
                        .toArray(String[]::new));

                rowCount++;

                // Flushes the zip stream after every 500 rows, for example after rows 500, 1000
                // and 1500, rather than after each row.
                if (rowCount % 500 == 0) {
                    zipOut.flush();
                }
            }

            LOGGER.log(Level.INFO, "Meta query reading is completed and result row count :: {0}", rowCount);

            // closeEntry is called while the writer is still open; the try-with-resources then
            // closes the writer, the zip stream and the file.
            zipOut.closeEntry();
        }
    }

}
