/*
 * Runs an external executable in a worker thread and bounds it with a timeout chosen by subtask.
 * The caller starts the worker and waits on this object's monitor. The worker runs the process,
 * drains its output into the log and always calls notify. The caller then turns the shared
 * isTaskExecuted and exception fields into success, a timeout error or a connectivity error.
 */
package com.zoho.agent.datasource.sql.util;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.task.TasksList;
import com.zoho.agent.utils.AgentConstants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BinFilesTaskExecutor implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(BinFilesTaskExecutor.class.getName());
    private String connStr = null;
    private String jsonFileName = null;
    private final String filepath;
    private final DBConstants.BinFilesTaskList subTask;
    private final String taskType;
    private String jsonInputFilePath;
    /**
     * Written by the worker thread and read by the caller after the wait ends.
     */
    private boolean isTaskExecuted = false;
    private Exception exception = null;
    /**
     * Milliseconds for Object.wait; a value of 0 there means waiting until notified, with no
     * limit.
     */
    private long timeOut;
    /**
     * Volatile, so the caller sees the process the worker started and can kill it on timeout.
     */
    private volatile Process runningProcess = null;

    public BinFilesTaskExecutor(
            String filepath,
            String jsonInputFilePath,
            DBConstants.BinFilesTaskList subTask,
            String taskType) {
        this.filepath = filepath;
        this.jsonInputFilePath = jsonInputFilePath;
        this.subTask = subTask;
        this.taskType = taskType;
        this.setTimeOutForTask();
    }

    public BinFilesTaskExecutor(
            String filepath,
            String connStr,
            String jsonFileName,
            DBConstants.BinFilesTaskList subTask,
            String taskType) {
        this.filepath = filepath;
        this.connStr = connStr;
        this.jsonFileName = jsonFileName;
        this.subTask = subTask;
        this.taskType = taskType;
        this.setTimeOutForTask();
    }

    /**
     * Reads the timeout from agent config; a missing or non-numeric property makes Long.parseLong
     * throw. A subtask not matched here leaves timeOut at 0.
     */
    private void setTimeOutForTask() {
        switch (subTask) {
            case GET_META_TASK:
            case GET_TABLE_TASK:
                this.timeOut =
                        Long.parseLong(
                                AgentConstants.getAgentConfig().getProperty("ODBC_TABLE_TASK_TIMEOUT"));
                break;
            case SAMPLE_CSV_TASK:
                this.timeOut =
                        Long.parseLong(
                                AgentConstants.getAgentConfig()
                                        .getProperty("ODBC_SAMPLE_QUERY_TASK_TIMEOUT"));
                break;
            case GET_DATA_TASK:
            case UPLOAD_CSV_TASK:
                this.timeOut =
                        Long.parseLong(
                                AgentConstants.getAgentConfig()
                                        .getProperty("ODBC_SELECT_QUERY_TASK_TIMEOUT"));
                break;
            case TEST_CONNECTION_TASK:
                this.timeOut =
                        Long.parseLong(AgentConstants.getAgentConfig().getProperty("CONNECTIONTIMEOUT"));
                break;
        }
    }

    private boolean isTaskExecuted() {
        return this.isTaskExecuted;
    }

    /**
     * Blocks until the worker notifies or the timeout passes. It returns normally only when the
     * process ran to exit.
     */
    public void executeTask() throws Exception {
        Thread t;
        // The thread starts while this monitor is held, so the worker's notify cannot run before
        // wait has released the monitor.
        synchronized (this) {
            t = new Thread(this);
            t.start();
            this.wait(timeOut);
        }

        if (!this.isTaskExecuted()) {
            // No recorded exception means the worker is still running, so this is treated as a
            // timeout.
            if(this.exception == null) {
                t.interrupt();
                Process p = this.runningProcess;
                if (p != null) {
                    // Kills the child process, because interrupting the thread alone does not stop
                    // it.
                    p.destroyForcibly();
                }
                if (this.subTask == DBConstants.BinFilesTaskList.GET_TABLE_TASK) {
                    throw new ZRAgentException(
                            LocalDatabaseErrorCodes.TABLE_TASK_TIMEOUT_ERROR, null, null);
                } else if (this.subTask == DBConstants.BinFilesTaskList.SAMPLE_CSV_TASK) {
                    throw new ZRAgentException(
                            LocalDatabaseErrorCodes.SAMPLE_QUERY_TASK_TIMEOUT_ERROR, null, null);
                }
                throw new ZRAgentException(
                        LocalDatabaseErrorCodes.SELECT_QUERY_TASK_TIMEOUT_ERROR, null, null);
            } else {
                // The worker failed, and its message and cause are passed into the connectivity
                // error.
                throw new ZRAgentException(ZRAgentErrorCodes.THIRDPARTY_CONNECTIVITY_ERROR, new Object[] {this.exception.getMessage()}, this.exception);
            }
        }
    }

    /**
     * Builds the command line from the fields that match the constructor used. ODBC table and
     * connection-test tasks pass the connection string and the JSON file name; other tasks pass
     * the JSON input file path.
     */
    public void execute() {
        try {
            ProcessBuilder processBuilder;

            if (this.taskType.equals(TasksList.ODBC.getValue())) {
                if ((this.subTask == DBConstants.BinFilesTaskList.GET_TABLE_TASK)
                        || (this.subTask == DBConstants.BinFilesTaskList.TEST_CONNECTION_TASK)) {
                    processBuilder = new ProcessBuilder(this.filepath, connStr, jsonFileName);
                } else {
                    processBuilder = new ProcessBuilder(this.filepath, jsonInputFilePath);
                }
            } else {
                processBuilder = new ProcessBuilder(this.filepath, jsonInputFilePath);
            }

            Process process = processBuilder.start();
            // Published before the streams are read, so a timeout during reading can still destroy
            // the process.
            this.runningProcess = process;
            // Drain the process output streams so the subprocess does not block on a full buffer.

            try (BufferedReader bfr =
                    new BufferedReader(new InputStreamReader(process.getInputStream()));) {
                LOGGER.log(Level.INFO, "Reading from buffer to avoid deadlock");
                bfr.lines()
                        .map(line -> "Output from process builder :" + line)
                        .forEach(value -> LOGGER.log(Level.INFO, value));
            }

            try (BufferedReader bfr =
                    new BufferedReader(new InputStreamReader(process.getErrorStream()));) {
                // Stderr is read only after stdout reaches end of stream.
                bfr.lines()
                        .map(line -> "Error message from process builder : " + line)
                        .forEach(value -> LOGGER.log(Level.INFO, value));
            }

            process.waitFor();
            // Set once the process has exited, whatever its exit status.
            isTaskExecuted = true;

        } catch (Exception e) {
            // The recorded exception lets executeTask report a failure instead of a timeout.
            LOGGER.log(Level.INFO, "Exception occurred while calling executable files from processBuilder", e);
            this.isTaskExecuted = false;
            exception = e;
        }
    }

    /**
     * notify is in finally, so the waiting caller wakes whether execute succeeds or fails.
     */
    @Override
    public void run() {
        try {
            this.execute();
        } finally {
            synchronized (this) {
                notify();
            }
        }
    }

}
