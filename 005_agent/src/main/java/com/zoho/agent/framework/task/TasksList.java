/*
 * Names the data-source task types and maps each one to the string value that identifies it, with
 * helpers that group those values into binary-file tasks and NoSQL tasks.
 */
package com.zoho.agent.framework.task;

public enum TasksList {
    JDBC("JDBC"), ODBC("ODBC"), OLEDB("OLEDB"), DOTNETODBC("DOTNETODBC"), NOSQLMONGODB("MONGODB"), NOSQLCOSMOSDB("COSMOSDB"), NOSQLCASSANDRADB("CASSANDRADB");

    private TasksList(String value) {
        this.value = value;
    }

    /**
     * Matches on the value, not the constant name, and val must not be null.
     */
    public static boolean isBinFileTask(String val) {
        return val.equals(TasksList.ODBC.getValue()) || val.equals(TasksList.OLEDB.getValue()) || val.equals(TasksList.DOTNETODBC.getValue());
    }
    
    /**
     * The NoSQL constants carry shorter values, so "MONGODB" returns true while "NOSQLMONGODB"
     * returns false.
     */
    public static boolean isNoSqlDBTask(String taskValue){//NoSqlNO_I18N
        return taskValue.equals(TasksList.NOSQLMONGODB.getValue()) || taskValue.equals(TasksList.NOSQLCOSMOSDB.getValue()) ||taskValue.equals(TasksList.NOSQLCASSANDRADB.getValue());//NoSqlNO_I18N
    }

    public String getValue() {
        return this.value;
    }

    private final String value;
}
