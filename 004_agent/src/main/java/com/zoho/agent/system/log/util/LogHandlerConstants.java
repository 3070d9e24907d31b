/*
 * Shared string keys, file names and a timestamp formatter for the agent's log handling; they hold
 * no behavior and are read by code that implements or references this interface.
 */
package com.zoho.agent.system.log.util;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public interface LogHandlerConstants {

    String FILE_MAX_COUNT_KEY = "java.util.logging.FileHandler.count";
    String LOG_BACKUP_FILENAME = "agent-log-backup.zip";
    String TEMP_LOG_BACKUP_FILE_NAME = "agent-log-backup-temp.zip";
    String LOG_DATE_FORMATTER = "dd MMM yyyy HH:mm:ss.SSS zzz";
    /**
     * Prints instants in the JVM's default zone, so the same instant reads differently on hosts
     * set to different zones.
     */
    DateTimeFormatter LOG_TIMESTAMP_FORMATTER =
            DateTimeFormatter.ofPattern(LOG_DATE_FORMATTER).withZone(ZoneId.systemDefault());
    String AGENT_LOG_PATTERN = "agent-log%d.txt";
    String CONSOLE_LOG = "console-log";

    String LIMIT = "limit";
    String COUNT = "count";
    String APPEND = "append";
    String FILE_NAME = "fileName";
    String DIRECTORY = "directory";
    String EXTENSION = "extension";
}
