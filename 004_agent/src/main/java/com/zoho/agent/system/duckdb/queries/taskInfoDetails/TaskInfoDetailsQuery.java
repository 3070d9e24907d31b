package com.zoho.agent.system.duckdb.queries.taskInfoDetails;

/**
 * Parameterized SQL for TaskDetails and TaskObjectDetails, with ? bound in the order written. For
 * example, UPDATE_TASK_STARTED_INFO takes start time, task type, status, then task id. The retry
 * update increments Retry_Count inside the database, so running it twice counts twice. Only tasks
 * in status 0 or 1 that were never retried and were received before the bound time count as
 * eligible for retry. A purge fetch returns at most 100 ids, so larger purges take repeated calls.
 */
public interface TaskInfoDetailsQuery {

    //For adding new task entry 
    public static final String ADD_NEW_TASK_ENTRY = "INSERT INTO TaskDetails (Task_Id, Task_Received_Time, STATUS) VALUES (?, ?, ?);";

    //For updating task start info
    public static final String UPDATE_TASK_STARTED_INFO = "UPDATE TaskDetails SET Task_Started_Time = ?, Task_Type = ?, Status = ? WHERE Task_Id = ?";

    //For updating task completed info
    public static final String UPDATE_TASK_COMPLETED_INFO = "UPDATE TaskDetails SET Task_Completed_Time = ?, STATUS = ? WHERE Task_Id = ?";

    //For adding new task object entry 
    public static final String ADD_TASK_OBJECT_DETAILS = "INSERT INTO TaskObjectDetails (Task_Id , OBJID, Read_Start_Time, Status) VALUES (?, ?, ?, ?)";

    //For deleting task object entry 
    public static final String DELETE_TASK_OBJECT_DETAILS = "DELETE FROM TaskObjectDetails where Task_Id = ? and OBJID = ?";

    //For updating upload start time info of the task object
    public static final String UPDATE_UPLOAD_START_INFO = "UPDATE TaskObjectDetails SET Upload_Start_Time = ?, Status = ? WHERE Task_Id = ? AND OBJID = ?";

    //For updating upload end time info of the task object 
    public static final String UPDATE_UPLOAD_END_INFO = "UPDATE TaskObjectDetails SET Upload_End_Time = ?, Status = ? WHERE Task_Id = ? AND OBJID = ?";

    //For updating failed object info
    public static final String UPDATE_FAILED_OBJECT_INFO = "UPDATE TaskObjectDetails SET Status = ? WHERE Task_Id = ? AND OBJID = ?";

    //For fetching object status from duckdb
    public static final String FETCH_OBJECT_STATUS = "SELECT Status FROM TaskObjectDetails WHERE Task_Id = ? AND OBJID = ?";

    //For fetching task status from duckdb
    public static final String FETCH_TASK_STATUS = "SELECT Status FROM TaskDetails WHERE Task_Id = ?";

    //For updating task retry info
    public static final String UPDATE_TASK_RETRY_STARTED_INFO = "UPDATE TaskDetails SET Task_Retry_Time = ?, Retry_Count = Retry_Count + 1, Status = ? WHERE Task_Id = ?";

    //For updating task status
    public static final String UPDATE_TASK_STATUS = "UPDATE TaskDetails SET Status = ? WHERE Task_Id = ?";

    //For updating in_progress object info
    public static final String UPDATE_TASK_IN_PROGRESS_OBJECT_STATUS = "UPDATE TaskObjectDetails SET Status = ? WHERE Task_Id = ? and Status in (1,2)";

    //For Fetching task retry count
    public static final String FETCH_RETRY_COUNT_FOR_TASK = "SELECT Retry_Count from TaskDetails WHERE Task_Id = ?";

    //For Fetching task id which are eligible for retry.
    public static final String FETCH_TASK_ELIGIBLE_FOR_RETRY = "SELECT Task_Id, Task_Type from TaskDetails WHERE Status in (0, 1) and Retry_Count = 0 and Task_Received_Time < ?";

    //For fetching agent task details received before the given time, for purge
    public static final String FETCH_OLD_TASK_ENTRIES_FOR_PURGE = "SELECT Task_Id FROM TaskDetails WHERE Task_Received_Time < ? LIMIT 100";

    /**
     * Takes no parameters; it flushes DuckDB's write-ahead log into the database file.
     */
    public static final String CHECKPOINT_QUERY = "CHECKPOINT;";
}
