package com.zoho.agent.system.duckdb;

import java.util.Arrays;
import java.util.List;

/**
 * Constants used in the DuckDB layer.
 */
public interface DuckDBConstants {

    /**
     * A connection URL is this prefix followed by the database file path.
     */
    String DUCK_DB_JDBC_URL_PREFIX = "jdbc:duckdb:";
    String DUCK_DB_FILE_EXT = ".duckdb";
    String META_TABLE_NAME = "tableName";
    String COLUMN_INFO = "columnInfo";
    String COLUMN_NAME = "columnName";
    String DATATYPE = "datatype";
    String IS_UNIQUE = "is_unique";
    String DEFAULT = "default";
    String DATABASE = "database";
    String TABLE_DETAILS = "tableDetails";
    String PRIMARY_KEY = "primary_key";
    String FOREIGN_KEY = "foreign_key";
    String PK_NAME = "pk_name";
    String PK_COLUMNS = "pk_columns";
    String FK_NAME = "fk_name";
    String FK_REFERENCE_TABLE = "fk_reference_table";
    String FK_COLUMNS = "fk_columns";
    String FK_LOCAL_COLUMN = "fk_local_column";
    String FK_REFERENCE_COLUMN = "fk_reference_column";
    String FK_CONSTRAINTS = "fk_constraints";
    String IS_NULLABLE = "is_nullable";
    String COMPACTED_DB = "_compacted";
    /**
     * Task names must match exactly. Arrays.asList gives a fixed-size list: add and remove throw,
     * but set still changes entries.
     */
    List<String> AGENT_RETRY_ALLOWED_TASK = Arrays.asList("ExecuteQueryAndUploadCSVTask", "UploadFileCSVTask", "UploadWebFileTask", "UploadWebFilePaginationTask", "UploadCSVForElasticSearchTask");

    /**
     * Represents the status codes of a task.
     * Each status has an associated integer code.
     */
    enum TaskStatus {
        /**
         * Failure states use negative codes. TaskStatus FAILED is -2 while TaskObjectStatus FAILED
         * is -1, so codes from the two enums are not interchangeable.
         */
        IN_QUEUE(0),
        IN_PROGRESS(1),
        RETRY_STARTED(2),
        COMPLETED(3),
        RETRY_LIMIT_EXCEEDED(-1),
        FAILED(-2);

        private final int status;

        TaskStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }

    /**
     * Represents the status codes for objects within a task.
     * Statuses indicate progress such as data retrieval or upload.
     */
    enum TaskObjectStatus {
        READ_STARTED(1),
        UPLOAD_STARTED(2),
        UPLOAD_COMPLETED(3),
        FAILED(-1);

        private final int status;

        TaskObjectStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }

    /**
     * Represents the names of DuckDB databases.
     * Each name maps to a specific logical storage area.
     */
    enum MetaDBNames {
        TaskInfoDetails("TaskInfoDetails"),
        AgentConfig("AgentConfig");

        /**
         * AgentConfigCache passes this name to DuckDBUtil to find the database file and open
         * connections, so renaming it changes which database is used.
         */
        final String name;

        MetaDBNames(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

}
