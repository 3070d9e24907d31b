package com.zoho.agent.system.log;

import com.zoho.agent.system.log.util.LogHandlerConstants;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * A utility class that redirects **stdout** and **stderr** to a **console-log file** while maintaining
 * a timestamp-based log format.
 *
 * This handler:
 * <ul>
 *   <li>Overrides `System.out` and `System.err` to capture standard output.</li>
 *   <li>Automatically manages log rotation based on file size and number of logs to maintain.</li>
 *   <li>Prefixes timestamps to log messages for better traceability.</li>
 *   <li>Reads configuration properties from `logging.properties` to define log file behavior.</li>
 * </ul>
 *
 */

public class LogHandler implements LogHandlerConstants {
    /**
     * Set only by loadProperty, which init calls. The public getProperty used by LogBackupManager
     * reads this field, so it depends on init having run.
     */
    private static Properties logProp = null;
    private static ErrorPrintStream errorPrintStream;


    /**
     * Initializes the logging system by:
     * <ul>
     *   <li>Loading configuration properties.</li>
     *   <li>Creating or rotating the console-log file.</li>
     *   <li>Redirecting System.out and System.err to the console log file.</li>
     * </ul>
     *
     */
    public static void init() throws Exception {
        loadProperty();
        boolean append = "true".equals(getProperty("console-log", "append", "true"));
        File file = new File(getDefaultFileName("console-log"));

        if (file.exists()) {
            // An existing file is rotated when appending is off or when it has reached its size
            // limit. Otherwise writing continues at its end.
            if (!append || !hasLimit("console-log", file)) {
                file = rotateFile("console-log");
            }
        } else {
            file.createNewFile();
        }
        // stdout and stderr share one stream, so both land in the same file in call order. The
        // size limit is checked only at init, not while writing.
        errorPrintStream = new ErrorPrintStream(new FileOutputStream(file, append));
        System.setOut(errorPrintStream);
        System.setErr(errorPrintStream);
    }

    /**
     * Loads the logging properties from `logging.properties`.
     */
    private static void loadProperty() {
        logProp = AgentUtils.readPropertyFile(AgentConstants.AGENT_CONF + File.separator + "logging.properties");
    }

    /**
     * Retrieves a property value based on log type.
     *
     * @param logType      The type of log (ex., console-log).
     * @param property     The specific property (ex., append, limit).
     * @param defaultValue Default value if the property is not found.
     * @return The property value.
     */
    private static String getProperty(String logType, String property, String defaultValue) {
        return AgentUtils.getProperty(logProp, getPropertyKey(logType, property), defaultValue);
    }

    /**
     * Retrieves a general property from `logging.properties`.
     *
     * @param property     The property key.
     * @param defaultValue The default value if not found.
     * @return The property value.
     */
    public static String getProperty(String property, String defaultValue) {
        return AgentUtils.getProperty(logProp, property, defaultValue);
    }

    /**
     * Generates a prefixed key for log properties.
     *
     * @param logType  The type of log (ex., console-log).
     * @param property The property name.
     * @return The formatted property key.
     */
    private static String getPropertyKey(String logType, String property) {
        return logType + "." + property;
    }

    /**
     * Returns the default log file name based on the log type.
     *
     * @param logType The type of log (ex., console-log).
     * @return The default file path.
     */
    private static String getDefaultFileName(String logType) {
        return getFileName(logType, 0);
    }

    /**
     * Generates a log file name with an optional rotation index.
     *
     * @param logType The type of log (ex., console-log).
     * @param count   The rotation index.
     * @return The formatted file path.
     */
    private static String getFileName(String logType, int count) {
        // MessageFormat fills {0} with the index; with defaults, index 0 gives console-log0.txt in
        // AGENT_LOGS. It also groups digits (1000 becomes 1,000) and treats single quotes in the
        // pattern as quoting.
        return MessageFormat.format(getFileName(logType), count);
    }

    /**
     * Constructs the file path for the log file.
     *
     * @param logType The type of log (ex., console-log).
     * @return The formatted file pattern.
     */
    private static String getFileName(String logType) {
        return getProperty(logType, "directory", AgentConstants.AGENT_LOGS) + File.separator + getProperty(logType, "fileName", logType)
                + "{0}." + getProperty(logType, "extension", "txt");
    }

    /**
     * Checks whether a log file is still within its size limit.
     *
     * @param logType The type of log (ex., console-log).
     * @param file    The file to check.
     * @return True if the file is still below its size limit.
     */
    private static boolean hasLimit(String logType, File file) {
        // This leaves 200 bytes of headroom. With the default of 100000, a 99,800-byte file
        // already counts as full and is rotated.
        return file.length() + 200L < Long.parseLong(getProperty(logType, "limit", "100000"));
    }

    /**
     * Rotates log files by shifting them and deleting the oldest log if necessary.
     *
     * @param logType The type of log (ex., console-log).
     * @return The file to be used for writing logs.
     */
    private static File rotateFile(String logType) {
        int totalCount = Integer.parseInt(getProperty(logType, "count", "10"));
        File[] files = new File[totalCount];
        int i = 0;
        int count = 0;

        // After this loop, count equals totalCount.
        while (i < totalCount) {
            files[i++] = new File(getFileName(logType, count++));
        }
        // Shifting from the top down means each target has just been vacated. With 10 files,
        // console-log8 replaces console-log9, and so on down to console-log0 becoming
        // console-log1. The highest index is discarded. The results of delete and renameTo are not
        // checked. With a count of 1 nothing moves, and the same file is returned.
        for (i = count - 2; i >= 0; i--) {
            File current = files[i];
            File next = files[i + 1];
            if (current.exists()) {
                if (next.exists()) {
                    next.delete();
                }
                current.renameTo(next);
            }
        }
        return files[0];
    }

    static class ErrorPrintStream extends PrintStream {
        public ErrorPrintStream(OutputStream out) {
            super(out);
        }

        @Override
        public void println(String str) {
            // A new SimpleDateFormat is created per call because instances are not thread-safe.
            // The timestamp goes on its own line ahead of the text. print and other overloads not
            // overridden here add no timestamp.
            super.println(" [ " + new SimpleDateFormat("dd MMM yyyy HH:mm:ss.SSS zzz").format(new Date()) + " ] \n" + str);
        }
    }
}
