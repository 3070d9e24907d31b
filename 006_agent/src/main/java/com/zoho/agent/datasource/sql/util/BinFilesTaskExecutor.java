/*
 * Runs an external executable in a separate thread and bounds it with a per-subtask timeout.
 * executeTask starts this object as a thread and waits on its monitor. The thread, through run and
 * execute, launches the process, drains its output and error streams into the log, waits for it to
 * exit, and then notifies. The caller decides what happened from the shared isTaskExecuted and
 * exception fields. If the work did not finish in time, it kills the stored process and throws a
 * timeout error chosen by subtask.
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

	private final String filepath;
	private final DBConstants.BinFilesTaskList subTask;
	private final String taskType;
	/**
	 * connStr and jsonFileName are set only by the ODBC-style constructor. jsonInputFilePath is
	 * set only by the other constructor.
	 */
	private String connStr = null;
	private String jsonInputFilePath;
	private String jsonFileName = null;
	private boolean isTaskExecuted = false;
	/**
	 * The exception is set by the worker thread and read by the caller after the wait, to tell a
	 * failure apart from a timeout.
	 */
	private Exception exception = null;
	/**
	 * Timeout in milliseconds, passed to Object.wait.
	 */
	private long timeOut;
	/**
	 * The field is volatile so the caller's thread sees the process started by the worker and can
	 * destroy it when the timeout expires.
	 */
	private volatile Process runningProcess = null;

	public BinFilesTaskExecutor(String filepath, String jsonInputFilePath, DBConstants.BinFilesTaskList task, String taskType) { 
		this.filepath = filepath;
		this.jsonInputFilePath=jsonInputFilePath;
		this.subTask = task;
		this.taskType = taskType;
		setTimeOutForTask();
	}

	public BinFilesTaskExecutor(String filepath, String connStr, String jsonFileName, DBConstants.BinFilesTaskList subtask, String taskType) {
		this.filepath = filepath;
		this.connStr = connStr;
		this.jsonFileName = jsonFileName;
		this.subTask = subtask;
		this.taskType = taskType;
		setTimeOutForTask();
	}

	/**
	 * Reads the timeout for the subtask from agent config. A missing or non-numeric property makes
	 * Long.parseLong throw from the constructor. For subtasks not listed, timeOut stays 0, and
	 * wait(0) then waits until it is notified.
	 */
	private void setTimeOutForTask() {
		switch(subTask) {
			case GET_TABLE_TASK:
				timeOut = Long.parseLong(AgentConstants.getAgentConfig().getProperty("ODBC_TABLE_TASK_TIMEOUT")); 
				break;
			case SAMPLE_CSV_TASK:
				timeOut = Long.parseLong(AgentConstants.getAgentConfig().getProperty("ODBC_SAMPLE_QUERY_TASK_TIMEOUT")); 
				break;
			case UPLOAD_CSV_TASK:
				timeOut = Long.parseLong(AgentConstants.getAgentConfig().getProperty("ODBC_SELECT_QUERY_TASK_TIMEOUT")); 
				break;
			case TEST_CONNECTION_TASK:
				timeOut = Long.parseLong(AgentConstants.getAgentConfig().getProperty("CONNECTIONTIMEOUT"));
				break;
			default:
				break;
		}
	}

	private boolean isTaskExecuted() {
		return isTaskExecuted;
	}

	public void executeTask() throws Exception {
		Thread t;

		// The worker is started while this thread holds the monitor. Its notify in run cannot run
		// until wait releases the monitor, so a fast process cannot signal before the caller is
		// waiting.
		synchronized (this) {
			t = new Thread(this);
			t.start();
			wait(timeOut);
		}

		// If the flag is false after the wait, either the wait timed out or execute caught an
		// exception. A null exception is treated as the timeout case.
		if(!isTaskExecuted()) {
			if(exception == null) {
				t.interrupt();
				Process p = runningProcess;
				if(p != null) {
					p.destroyForcibly();
				}
				// GET_TABLE_TASK and SAMPLE_CSV_TASK have their own timeout codes. Every other
				// subtask, including test connection, reports the select-query timeout code.
				if(subTask == DBConstants.BinFilesTaskList.GET_TABLE_TASK) {
					throw new ZRAgentException(LocalDatabaseErrorCodes.TABLE_TASK_TIMEOUT_ERROR, null, null);
				}
				else if(subTask == DBConstants.BinFilesTaskList.SAMPLE_CSV_TASK) {
					throw new ZRAgentException(LocalDatabaseErrorCodes.SAMPLE_QUERY_TASK_TIMEOUT_ERROR, null, null);
				}
				else {
					throw new ZRAgentException(LocalDatabaseErrorCodes.SELECT_QUERY_TASK_TIMEOUT_ERROR, null, null);
				}
			}
			else {
				// The worker's exception message is passed as the error argument, and the
				// exception is kept as the cause.
				throw new ZRAgentException(ZRAgentErrorCodes.THIRDPARTY_CONNECTIVITY_ERROR, new Object[]{exception.getMessage()}, exception);
			}
		}
	}

	/**
	 * Runs on the worker thread. It never throws: any failure is stored in exception with the flag
	 * cleared, for executeTask to read.
	 */
	public void execute() { 
		try {
			ProcessBuilder processBuilder;
			// Only ODBC table listing and connection tests pass the connection string and JSON
			// file name as arguments. Every other case passes only the JSON input file path.
			if(taskType.equals(TasksList.ODBC.getValue())) {
				if(subTask == DBConstants.BinFilesTaskList.GET_TABLE_TASK || subTask == DBConstants.BinFilesTaskList.TEST_CONNECTION_TASK) {
					processBuilder = new ProcessBuilder(filepath, connStr, jsonFileName);
				}
				else {
					processBuilder = new ProcessBuilder(filepath, jsonInputFilePath);
				}
			}
			else {
				processBuilder = new ProcessBuilder(filepath, jsonInputFilePath);
			}

			Process process = processBuilder.start();
			// The process is published before its streams are read, so a timeout in the caller can
			// kill a process that is still producing output.
			runningProcess = process;

			try ( //Consuming the output of this process, to avoid deadlock situation.
					BufferedReader bfr = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				LOGGER.log(Level.INFO,"Reading from buffer to avoid deadlock");
				bfr.lines()
				.map(line -> "Output from process builder :"+line)
				.forEach(LOGGER::info);
			}
			try ( //Consuming the error message in this process, to avoid deadlock situation and errors from cmd.
					BufferedReader bfr = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
				bfr.lines()
				.map(line -> "Error message from process builder : "+line)
				.forEach(LOGGER::info);
			}
			// The flag is set only after both streams hit end-of-file and the process has exited,
			// so partial output never counts as completion.
			process.waitFor();
			isTaskExecuted = true;
		}
		catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception occurred while calling executable files from processBuilder", e);
			isTaskExecuted = false;
			exception = e;
		}
	}

	/**
	 * The notify sits in finally so the waiting caller is woken even if execute throws an
	 * unchecked error.
	 */
	public void run() {
		try {
			execute();
		}
		finally {
			synchronized (this) {
				this.notify();
			}
		}
	}
}
