/*
 * Runs an external executable as a child process on a worker thread and waits a bounded time for
 * it, turning a timeout or a launch or read failure into a ZRAgentException. executeTask starts a
 * thread on this object; run calls execute and then notifies the monitor, while executeTask waits
 * on that monitor for up to timeOut milliseconds. Both threads share isTaskExecuted, exception and
 * runningProcess: execute sets them, and executeTask reads them after the wait to choose between
 * success, timeout and failure. The constructors pick the timeout from configuration based on the
 * subtask.
 */
package com.zoho.agent.datasource.sql.util;

import com.zoho.agent.datasource.sql.DBConstants.BinFilesTaskList;
import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.task.TasksList;
import com.zoho.agent.system.duckdb.AgentConfigCache;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BinFilesTaskExecutor implements Runnable {
  
  private static final Logger LOGGER = Logger.getLogger(BinFilesTaskExecutor.class.getName());
	
	private final String filepath;
	private final BinFilesTaskList subTask;
	private final String taskType;
	/**
	 * Set only by the second constructor; passed to the executable as arguments for ODBC table and
	 * test-connection runs.
	 */
	private String connStr = null;
	private String jsonFileName = null;
	private String jsonInputFilePath;
    private boolean isTaskExecuted = false;
	private Exception exception = null;
	private long timeOut;
	/**
	 * Volatile because execute sets it on the worker thread while executeTask reads it on the
	 * caller thread to kill the process on timeout.
	 */
	private volatile Process runningProcess = null;
	
	/**
	 * Used when the executable takes a single JSON input file path as its argument; connStr and
	 * jsonFileName stay null.
	 */
	public BinFilesTaskExecutor(String filepath, String jsonInputFilePath, BinFilesTaskList subTask, String taskType) {
		this.filepath = filepath;
		this.jsonInputFilePath = jsonInputFilePath;
		this.subTask = subTask;
		this.taskType = taskType;
		setTimeOutForTask();
	}
	
	public BinFilesTaskExecutor(String filepath, String connStr, String jsonFileName, BinFilesTaskList subTask, String taskType) {
		this.filepath = filepath;
		this.connStr = connStr;
		this.jsonFileName = jsonFileName;
		this.subTask = subTask;
		this.taskType = taskType;
		setTimeOutForTask();
	}
	
	/**
	 * Maps the subtask to a configured timeout in milliseconds for Object.wait; a subtask with no
	 * case leaves timeOut at 0, so wait blocks until notified. Long.parseLong throws
	 * NumberFormatException if the configured value is not a number.
	 */
	private void setTimeOutForTask(){
		 switch (subTask) {
	        case GET_META_TASK:
		    case GET_TABLE_TASK:
		    	timeOut = Long.parseLong(AgentConfigCache.getConfigProperty("ODBC_TABLE_TASK_TIMEOUT"));
		        break;
		    case SAMPLE_CSV_TASK:
		    	timeOut = Long.parseLong(AgentConfigCache.getConfigProperty("ODBC_SAMPLE_QUERY_TASK_TIMEOUT"));
		        break;
		    case GET_DATA_TASK:
		    case UPLOAD_CSV_TASK:
		    	timeOut = Long.parseLong(AgentConfigCache.getConfigProperty("ODBC_SELECT_QUERY_TASK_TIMEOUT"));
		        break;
		    case TEST_CONNECTION_TASK:
		    	timeOut = Long.parseLong(AgentConfigCache.getConfigProperty("CONNECTIONTIMEOUT"));
		    default:
		        break;
	        }
	}
	
	private boolean isTaskExecuted(){
		return isTaskExecuted;
	}
	
    public void executeTask() throws Exception{	
       final Thread t;	    	    
       // Starting the thread and waiting under the same monitor means run's notify cannot happen
       // before wait releases the lock, so a fast process cannot be missed.
       synchronized(this) {
    	t = new Thread(this);
		t.start();
    	wait(timeOut);    	    	
       }	           
       // Not executed and no exception means the wait ran out: the worker is interrupted and the
       // child process killed before the subtask-specific timeout error is thrown.
       if(!isTaskExecuted()) { 
    	if(exception == null) {
    		t.interrupt();    		
    		Process p = runningProcess;
    		if (p != null) {
    			p.destroyForcibly();
    		}
    	    if(subTask == BinFilesTaskList.GET_TABLE_TASK){
    	    	throw new ZRAgentException(LocalDatabaseErrorCodes.TABLE_TASK_TIMEOUT_ERROR, (Object[]) null, (Exception) null);
    	    }else if(subTask == BinFilesTaskList.SAMPLE_CSV_TASK){
    	    	throw new ZRAgentException(LocalDatabaseErrorCodes.SAMPLE_QUERY_TASK_TIMEOUT_ERROR, (Object[]) null, (Exception) null);
    	    }else{
    	    	throw new ZRAgentException(LocalDatabaseErrorCodes.SELECT_QUERY_TASK_TIMEOUT_ERROR, (Object[]) null, (Exception) null);
    	    }	   
    	}else { 
    	  // The worker caught an exception while launching or reading the process; it is wrapped
    	  // as a connectivity error carrying its message.
    	  throw new ZRAgentException(ZRAgentErrorCodes.THIRDPARTY_CONNECTIVITY_ERROR, new Object[]{exception.getMessage()}, exception);	    		
    	}
      } 	         	    
    }
    
    public void execute() {  
      try {
        ProcessBuilder processBuilder;
        // Only ODBC table and test-connection runs pass the connection string and JSON file name;
        // every other case passes the JSON input path.
        if (taskType.equals(TasksList.ODBC.getValue())) {
          if (subTask == BinFilesTaskList.GET_TABLE_TASK || subTask == BinFilesTaskList.TEST_CONNECTION_TASK) {
            processBuilder = new ProcessBuilder(filepath, connStr, jsonFileName);
          } else {
            processBuilder = new ProcessBuilder(filepath, jsonInputFilePath);
          }
        } else {
          processBuilder = new ProcessBuilder(filepath, jsonInputFilePath);
        }
        Process process = processBuilder.start();
        runningProcess = process;
        // Standard output is drained fully before waitFor so the child does not block on a full
        // pipe; standard error is read after it, and both are logged line by line.
        try (BufferedReader bfr = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
          LOGGER.log(Level.INFO, "Reading from buffer to avoid deadlock");
          bfr.lines().map(line -> "Output from process builder :" + line).forEach(value -> LOGGER.log(Level.INFO, value));
        }
        try (BufferedReader bfr = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
          bfr.lines().map(line -> "Error message from process builder : " + line).forEach(value -> LOGGER.log(Level.INFO, value));
        }
        process.waitFor();
        // Set only after waitFor returns; the exit code is not checked, so a non-zero exit still
        // counts as executed.
        isTaskExecuted = true;
        
      } catch(Exception e) {
        LOGGER.log(Level.INFO, "Exception occurred while calling executable files from processBuilder", e);
       	isTaskExecuted = false;
       	exception = e;
      }      	 
    }
    
	@Override
	public void run() {
      try {
	    execute();
	  }finally {
	    synchronized (this) {
	      notify();
        }  	    
	  }	    	   
	}
}
