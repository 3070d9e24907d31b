/*
 * Redirects System.out and System.err into one rotating console log file, configured by
 * console-log.* keys in logging.properties under the agent conf directory. init loads the
 * properties, decides whether the current file can be appended to or must be rotated, then
 * installs an ErrorPrintStream that stamps each println(String) with the time. The file name
 * helpers build a MessageFormat pattern whose {0} is the rotation index, so index 0 is always the
 * live file.
 */
package com.zoho.agent.system.log;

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
 * LogHandler to create and format the log files in console.log file
 *
 */
public class LogHandler {

    /**
     * Shared with LogFormatter, so console lines and formatted log records carry the same
     * timestamp form.
     */
    static final String LOG_DATE_FORMATTER = "EEE MMM dd HH:mm:ss zzz yyyy";
    private static final String CONSOLE_LOG = "console-log";

    private static final String LIMIT = "limit";
    private static final String COUNT = "count";
    private static final String APPEND = "append";
    private static final String FILE_NAME = "fileName";
    private static final String DIRECTORY = "directory";
    private static final String EXTENSION = "extension";

    private static Properties logProp = null;

    private static ErrorPrintStream errorPrintStream;

    /**
     * Configures the standard output and error streams to file.
     *
     * @throws Exception If an error occurred while configuring the standard
     *                   error
     *                   stream.
     */
    public static void init()
            throws Exception {
        loadProperty();

        // Appending is the default; any value other than the exact string true turns it off.
        boolean append = "true".equals(getProperty(CONSOLE_LOG, APPEND, "true"));

        File file = new File(getDefaultFileName(CONSOLE_LOG));
        if (file.exists()) {
            // An existing file is rotated when appending is off or the file has reached its size
            // limit; rotateFile moves it to index 1 and returns the freed index-0 path.
            if (!append || !hasLimit(CONSOLE_LOG, file)) {
                file = rotateFile(CONSOLE_LOG);
            }
        } else {
            file.createNewFile();
        }
        // Both standard streams share one stream, so their output interleaves in the same file in
        // the order it is written.
        errorPrintStream = new ErrorPrintStream(new FileOutputStream(file, append));
        System.setOut(errorPrintStream);
        System.setErr(errorPrintStream);
    }

    /**
     * To load the property file configuration
     */
    private static void loadProperty() {
        logProp = AgentUtils.readPropertyFile(AgentConstants.AGENT_CONF + File.separator + "logging.properties");
    }

    private static String getProperty(String logType, String property, String defaultValue) {
        return AgentUtils.getProperty(logProp, getPropertyKey(logType, property), defaultValue);
    }

    private static String getPropertyKey(String logType, String property) {
        return logType + "." + property;
    }

    private static String getDefaultFileName(String logType) {
        return getFileName(logType, 0);
    }

    private static String getFileName(String logType, int count) {
        return MessageFormat.format(getFileName(logType), count);
    }

    private static String getFileName(String logType) {
        // With no properties set, this yields console-log{0}.txt in the AGENT_LOGS directory, and
        // index 0 gives console-log0.txt.
        return getProperty(logType, DIRECTORY, AgentConstants.AGENT_LOGS) + File.separator
                + getProperty(logType, FILE_NAME, logType) + "{0}." + getProperty(logType, EXTENSION, "txt");
    }

    private static boolean hasLimit(String logType, File file) {
        // The 200-byte margin rotates a little before the limit: with the default 100000, a
        // 99850-byte file gives 100050, which is not below the limit, so it is rotated.
        return file.length() + 200L < Long.parseLong(getProperty(logType, LIMIT, "100000"));
    }

    private static File rotateFile(String logType) {
        // count sets how many files are kept; with the default 10, only indices 0 to 9 are used.
        int totalCount = Integer.parseInt(getProperty(logType, COUNT, "10"));
        File[] files = new File[totalCount];
        int count = 0;
        for (int index = 0; index < totalCount; index++, count++) {
            files[index] = new File(getFileName(logType, index));
        }
        // Shifting runs from the highest index down, so nothing is overwritten before it has
        // moved: with 10 files, 9 is deleted and 8 takes its place, then 7 moves to 8, and so on
        // until 0 moves to 1.
        for (int pos = count - 2; pos >= 0; pos--) {
            File current = files[pos];
            File next = files[pos + 1];
            if (current.exists()) {
                if (next.exists()) {
                    next.delete();
                }
                current.renameTo(next);
            }
        }
        // files[0] no longer exists after the shift, so the FileOutputStream opened by init
        // creates it empty.
        return files[0];
    }

    /**
     * This class used to add a custom pattern to the standard error stream.
     */
    static class ErrorPrintStream
            extends PrintStream {

        /**
         * Constructor to create an error print stream.
         *
         * @param out The target error stream.
         */
        public ErrorPrintStream(OutputStream out) {
            super(out);
        }

        /**
         * Overriding method to prepend the current time in the message.
         *
         * @param string The string to be logged.
         */
        @Override
        public void println(String string) {
            // The timestamp sits on its own line before the text; only println(String) is
            // overridden here, not print or the other println overloads.
            super.println(" [ " + new SimpleDateFormat(LOG_DATE_FORMATTER).format(new Date()) + " ] \n" + string);
        }
    }
}
