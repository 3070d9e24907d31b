package com.zoho.agent.system.duckdb;

import com.zoho.agent.system.duckdb.queries.taskInfoDetails.TaskInfoDetailsQuery;
import com.zoho.agent.utils.AgentConstants;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for DuckDB: opening connections by database name, building CREATE TABLE
 * statements from JSON table configs, and running work only while the meta flow is enabled and no
 * maintenance is running. It implements the constant interfaces so their constants can be used
 * unqualified.
 */
public class DuckDBUtil implements DuckDBConstants, TaskInfoDetailsQuery {

    private static final Logger LOGGER = Logger.getLogger(DuckDBUtil.class.getName());

    /**
     * The statement is closed whether execute returns or throws; the caller still owns and closes
     * the connection.
     */
    static void executeSQL(Connection conn, String sql) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
            LOGGER.log(Level.FINE, "Query executed: {0}", sql);
        }
    }

    /**
     * Each call opens a new connection. An empty name gives an in-memory database, so nothing
     * written through it reaches a file.
     */
    static Connection getConnection(String dataBaseName) throws SQLException {
        String dbFilePath = getJDBCUrl(dataBaseName);
        return DriverManager.getConnection(dbFilePath);
    }

    /**
     * For example, "meta" maps to DUCK_DB_FOLDER_PATH/meta.duckdb, and "meta_compacted" maps to a
     * separate file beside it.
     */
    public static String getDBFilePath(String dataBaseName) {
        return AgentConstants.DUCK_DB_FOLDER_PATH + File.separator + dataBaseName + ".duckdb";
    }

    /**
     * Retrieves the JDBC URL for the specified DuckDB database. If an empty database name is
     * provided, it defaults to an in-memory database.
     *
     * @param dataBaseName The name of the database.
     * @return The JDBC URL for the specified database.
     */
    public static String getJDBCUrl(String dataBaseName) {
        // A null name throws here, because isEmpty is called on it.
        return dataBaseName.isEmpty() ? "jdbc:duckdb:" : "jdbc:duckdb:" + getDBFilePath(dataBaseName);
    }

    /**
     * Generates a SQL statement to create a table based on the provided JSON configuration.
     *
     * @param tableConfig The JSON object defining the table structure (table name, columns, primary
     * key, foreign key).
     * @return The generated SQL statement as a string.
     * @throws JSONException If an error occurs while parsing or retrieving data from the JSON
     * configuration.
     */
    static String generateCreateTableSQL(JSONObject tableConfig) throws JSONException {
        // Extract table name and column info from the configuration
        String tableName = tableConfig.getString("tableName");
        // getString above throws when tableName is absent, but optJSONArray returns null when
        // columnInfo is absent or is not an array.
        JSONArray columns = tableConfig.optJSONArray("columnInfo");

        // An empty list is rejected before any SQL is built; otherwise the result would be "CREATE
        // TABLE IF NOT EXISTS t ();".
        if (columns == null || columns.length() == 0) {
            throw new JSONException("Column info is missing or empty");
        }

        // Build the CREATE TABLE SQL statement
        StringBuilder createTableSQL = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(tableName)
                .append(" (");

        // Order matters: each constraint starts with ", ", so it must follow at least one column
        // definition.
        appendColumns(createTableSQL, columns);
        appendPrimaryKey(createTableSQL, tableConfig);
        appendForeignKeys(createTableSQL, tableConfig);

        // Close the SQL statement
        createTableSQL.append(");");
        return createTableSQL.toString();
    }

    /**
     * Appends column definitions to the SQL statement based on the provided columns array.
     *
     * @param sql The StringBuilder to append column definitions to.
     * @param columns The JSON array containing column details (name, datatype, nullability, etc.).
     */
    private static void appendColumns(StringBuilder sql, JSONArray columns) {
        for (int i = 0; i < columns.length(); i++) {
            JSONObject column = columns.optJSONObject(i);
            if (column == null) {
                continue;
            }

            // A missing name or type becomes an empty string. The type is upper-cased, so
            // {"columnName":"Task_Id","datatype":"bigint","is_nullable":false} yields "Task_Id
            // BIGINT NOT NULL".
            String columnName = column.optString("columnName", "");
            String dataType = column.optString("datatype", "").toUpperCase();
            // Without flags a column is nullable and not unique, and " NULL" is still written out.
            boolean isNullable = column.optBoolean("is_nullable", true);
            boolean isUnique = column.optBoolean("is_unique", false);

            // Append the column definition
            sql.append(columnName).append(" ").append(dataType);

            // Handle default values
            if (column.has("default")) {
                // The value is appended through toString, so a text default must carry its own
                // quotes in the config, such as "'x'". A JSON null arrives as JSONObject.NULL, not
                // Java null, and renders as "DEFAULT null".
                Object defaultValue = column.opt("default");
                if (defaultValue != null) {
                    sql.append(" DEFAULT ").append(defaultValue);
                }
            }

            // Handle nullability
            sql.append(isNullable ? " NULL" : " NOT NULL");

            // Handle uniqueness
            if (isUnique) {
                sql.append(" UNIQUE");
            }

            // Add a comma if it's not the last column
            if (i < columns.length() - 1) {
                sql.append(", ");
            }
        }
    }

    /**
     * Appends the primary key constraint to the SQL statement if defined.
     *
     * @param sql The StringBuilder to append the primary key constraint to.
     * @param tableConfig The JSON object containing primary key details (constraint name and
     * columns).
     */
    private static void appendPrimaryKey(StringBuilder sql, JSONObject tableConfig) {
        // For example, {"pk_columns":["Task_Id","OBJID"]} appends ", CONSTRAINT pk_constraint
        // PRIMARY KEY (Task_Id, OBJID)".
        JSONObject primaryKey = tableConfig.optJSONObject("primary_key");
        if (primaryKey == null) {
            return;
        }

        String pkName = primaryKey.optString("pk_name", "pk_constraint");
        JSONArray pkColumns = primaryKey.optJSONArray("pk_columns");
        
        // A primary_key object with no columns adds nothing, and the table is still created.
        if (pkColumns == null || pkColumns.length() <= 0) {
            return;
        }
        sql.append(", CONSTRAINT ").append(pkName).append(" PRIMARY KEY (");
        for (int i = 0; i < pkColumns.length(); i++) {
            sql.append(pkColumns.optString(i, ""));
            if (i < pkColumns.length() - 1) {
                sql.append(", ");
            }
        }
        sql.append(")");
    }

    /**
     * Appends foreign key constraints to the SQL statement if defined.
     *
     * @param sql The StringBuilder to append foreign key constraints to.
     * @param tableConfig The JSON object containing foreign key details.
     */
    private static void appendForeignKeys(StringBuilder sql, JSONObject tableConfig) {
        JSONArray foreignKeys = tableConfig.optJSONArray("foreign_key");
        if (foreignKeys == null || foreignKeys.length() == 0) {
            return;
        }

        // Use an IntStream to iterate through foreign keys and filter out null entries
        IntStream.range(0, foreignKeys.length())
                .mapToObj(foreignKeys::optJSONObject)
                .filter(Objects::nonNull) // Skip null JSON objects
                .forEach(foreignKey -> {
                    String fkName = foreignKey.optString("fk_name", "fk_constraint");  // Foreign key name
                    String referenceTable = foreignKey.optString("fk_reference_table", "");  // Reference table
                    JSONArray fkColumns = foreignKey.optJSONArray("fk_columns");  // Columns involved in the foreign key

                    // If reference table or columns are missing, skip this entry
                    if (referenceTable.isEmpty() || fkColumns == null || fkColumns.length() == 0) {
                        return;
                    }

                    // Append the foreign key constraint to the SQL
                    sql.append(", CONSTRAINT ").append(fkName).append(" FOREIGN KEY (");

                    // Append the local columns for the foreign key
                    IntStream.range(0, fkColumns.length()).forEach(j -> {
                        JSONObject fkColumn = fkColumns.optJSONObject(j);
                        if (fkColumn == null) {
                            return; // Skip null column entries
                        }
                        sql.append(fkColumn.optString("fk_local_column", ""));
                        if (j < fkColumns.length() - 1) {
                            sql.append(", ");
                        }
                    });

                    // Append the referenced table and columns
                    sql.append(") REFERENCES ").append(referenceTable).append(" (");
                    IntStream.range(0, fkColumns.length()).forEach(j -> {
                        JSONObject fkColumn = fkColumns.optJSONObject(j);
                        if (fkColumn == null) {
                            return; // Skip null column entries
                        }
                        sql.append(fkColumn.optString("fk_reference_column", ""));
                        if (j < fkColumns.length() - 1) {
                            sql.append(", ");
                        }
                    });

                    // Close the foreign key constraint
                    sql.append(")");

                    // If there are any additional constraints for the foreign key, append them
                    if (foreignKey.has("fk_constraints")) {
                        // The text is appended raw after a space, for example a referential action
                        // such as "ON DELETE CASCADE".
                        sql.append(" ").append(foreignKey.optString("fk_constraints", ""));
                    }
                });
    }

    /**
     * Helper to fetch column name safely.
     *
     * @param metaData The result set meta data.
     * @param index The column index.
     * @return The column name, or UNKNOWN_COLUMN if an error occurs.
     */
    static String getColumnName(ResultSetMetaData metaData, int index) {
        try {
            // Failures become a placeholder, so callers that build output row by row never see
            // SQLException.
            return metaData.getColumnName(index);
        } catch (SQLException e) {
            return "UNKNOWN_COLUMN";
        }
    }

    /**
     * Helper to fetch value at a column index safely.
     *
     * @param rs The result set.
     * @param index The column index.
     * @return The string representation of the value, or ERROR if an error occurs.
     */
    static String getValue(ResultSet rs, int index) {
        try {
            // String.valueOf turns SQL NULL into "null". Both "null" and "ERROR" look the same as
            // stored text of those words.
            return String.valueOf(rs.getObject(index));
        } catch (SQLException e) {
            return "ERROR";
        }
    }

    /**
     * Checks if the DuckDB meta flow is enabled and maintenance is not in progress.
     *
     * @return true if execution is allowed, false otherwise.
     */
    private static boolean isExecutionAllowed() {
        // The flow is on when the property is absent; any value other than "true" (in any case)
        // turns it off.
        if (!Boolean.parseBoolean(AgentConfigCache.getConfigProperty("ENABLE_DUCK_DB_META_FLOW", "true"))) {
            LOGGER.log(Level.FINE, "Agent DuckDB meta flow is not enabled, skipping meta update process.");
            return false;
        }
        // The check runs once, before the operation starts; maintenance that begins during the
        // operation is not seen.
        if (AgentPurgeOldTaskDetails.isMaintenanceInProgress()) {
            LOGGER.log(Level.WARNING, "Agent maintenance is in progress, skipping execution.");
            return false;
        }
        return true;
    }

    /**
     * All overloads share the same gate. The void forms do nothing when disallowed, and the value
     * forms return defaultValue instead.
     */
    public static void executeIfAllowed(Runnable taskOperation) {
        if (isExecutionAllowed()) {
            taskOperation.run();
        }
    }

    public static <T> void executeIfAllowed(T param, Consumer<T> taskOperation) {
        if (isExecutionAllowed()) {
            taskOperation.accept(param);
        }
    }

    public static <T, U, R> R executeIfAllowed(T param1, U param2, BiFunction<T, U, R> operation, R defaultValue) {
        return isExecutionAllowed() ? operation.apply(param1, param2) : defaultValue;
    }

    /**
     * The Void result is discarded, so the lambda only needs to return null.
     */
    public static <T, U> void executeIfAllowed(T param1, U param2, BiFunction<T, U, Void> taskOperation) {
        if (isExecutionAllowed()) {
            taskOperation.apply(param1, param2);
        }
    }

    public static <R> R executeIfAllowed(Supplier<R> operation, R defaultValue) {
        return isExecutionAllowed() ? operation.get() : defaultValue;
    }

    public static <T, R> R executeIfAllowed(T param, Function<T, R> operation, R defaultValue) {
        return isExecutionAllowed() ? operation.apply(param) : defaultValue;
    }

    /**
     * Processes a database configuration JSON object and creates the necessary tables in the
     * compacted copy of the specified DuckDB database.
     *
     * @param databaseConfig The JSON object containing the database schema configuration.
     * @throws Exception If an error occurs while processing the database configuration.
     */
    static void processDatabaseConfigForDBCompact(JSONObject databaseConfig) throws Exception {
        // Tables go into the separate "<database>_compacted" file, not the live one. IF NOT EXISTS
        // means a rerun leaves existing tables unchanged.
        String databaseName = databaseConfig.getString("database");
        // One connection serves every table. A failure stops the remaining tables, while those
        // already created stay.
        try (Connection conn = getConnection(databaseName + "_compacted")) {
            JSONArray tables = databaseConfig.getJSONArray("tableDetails");
            for (int j = 0; j < tables.length(); j++) {
                JSONObject tableConfig = tables.optJSONObject(j);
                if (tableConfig == null) {
                    continue;
                }
                String createTableSQL = generateCreateTableSQL(tableConfig);
                executeSQL(conn, createTableSQL);
            }
        }
        // This is logged only after the connection closed without error.
        LOGGER.log(Level.INFO, "The compacted DB {0} has been initialized successfully", databaseName);
    }

    /**
     * Processes a database configuration JSON object and creates the necessary tables in the
     * specified DuckDB database.
     *
     * @param databaseConfig The JSON object containing the database schema configuration.
     * @throws Exception If an error occurs while processing the database configuration.
     */
    static void processDatabaseConfig(JSONObject databaseConfig) throws Exception {
        String databaseName = databaseConfig.getString("database");
        // Non-object entries in tableDetails are skipped, but any table config that fails
        // generation or execution aborts the rest.
        try (Connection conn = getConnection(databaseName)) {
            JSONArray tables = databaseConfig.getJSONArray("tableDetails");
            for (int j = 0; j < tables.length(); j++) {
                JSONObject tableConfig = tables.optJSONObject(j);
                if (tableConfig == null) {
                    continue;
                }
                String createTableSQL = generateCreateTableSQL(tableConfig);
                executeSQL(conn, createTableSQL);
            }
        }
        LOGGER.log(Level.INFO, "The DB named {0} has been initialised successfully", databaseName);
    }
}
