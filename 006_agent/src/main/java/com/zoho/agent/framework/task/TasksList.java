package com.zoho.agent.framework.task;

/**
 * Enum class to hold the various task type for the agent .
 */
public enum TasksList {
	JDBC("JDBC"),
	ODBC("ODBC"),
	OLEDB("OLEDB"),
        DOTNETODBC("DOTNETODBC"),
        /**
         * For the NoSQL entries the value differs from the constant name, so compare with
         * getValue, not name.
         */
        NOSQLMONGODB("MONGODB"),
        NOSQLCOSMOSDB("COSMOSDB"); //No need to i18n

        private final String value;

        TasksList(String value) {
            this.value = value;
        }

        /**
         * Tells whether the task type is a bin file task, i.e. ODBC, OLEDB or DOTNETODBC.
         *
         * @param val task type
         * @return true for a bin file task, false otherwise.
         */
        public static boolean isBinFileTask(String val) {
            // Matches on values, not names; a null argument throws NullPointerException.
            return (val.equals(TasksList.ODBC.getValue()) || val.equals(TasksList.OLEDB.getValue()) || val.equals(TasksList.DOTNETODBC.getValue()));
        }

        public String getValue() {
            return value;
        }
    }
