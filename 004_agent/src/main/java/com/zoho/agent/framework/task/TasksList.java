/*
 * Maps task kinds to string values and answers whether a given value belongs to the BIN_FILE_TASKS
 * group or to the NoSQL group.
 */
package com.zoho.agent.framework.task;

import java.util.EnumSet;

public enum TasksList {
	JDBC("JDBC"),
	ODBC("ODBC"),
	OLEDB("OLEDB"),
	DOTNETODBC("DOTNETODBC"),
	NOSQLMONGODB("MONGODB"),
	NOSQLCOSMOSDB("COSMOSDB"),
	NOSQLCASSANDRADB("CASSANDRADB");
	
	private final String value;
	
	private TasksList(String value) {
		this.value = value;
	}
	
	private static final EnumSet<TasksList> BIN_FILE_TASKS = EnumSet.of(
			ODBC,
			OLEDB,
			DOTNETODBC);
	
	private static final EnumSet<TasksList> NOSQL_DB_TASKS = EnumSet.of(
			NOSQLMONGODB,
			NOSQLCOSMOSDB,
			NOSQLCASSANDRADB);
	
	public static boolean isBinFileTask(String val)
	{
		// Matches on the case-sensitive string value: NOSQLMONGODB matches "MONGODB" but not its
		// enum name, and null matches nothing.
		return BIN_FILE_TASKS.stream().anyMatch((task) -> task.value.equals(val));
	}
	
	public static boolean isNoSqlDBTask(String taskValue)
	{
		return NOSQL_DB_TASKS.stream().anyMatch(task -> task.value.equals(taskValue));
	}
	
	public String getValue() 
	{
		return this.value;
	}
}
