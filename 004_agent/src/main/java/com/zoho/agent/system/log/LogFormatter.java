/*
 * Formats java.util.logging records as a bracketed header of thread ID, timestamp, task or thread
 * name, level and source, followed by the message, any stack trace and a line separator. A blank
 * line is written first whenever a record's thread ID differs from the previous record's, tracked
 * across calls in lastThreadId. The second header field is the timestamp that LogBackupManager
 * parses to find where each entry starts.
 */
package com.zoho.agent.system.log;

import com.zoho.agent.system.dms.AgentMessageProcessor;
import com.zoho.agent.system.log.util.LogHandlerConstants;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter implements LogHandlerConstants {
    private static final String NEW_LINE = System.lineSeparator();
    private static final String DELIMITER = "|";
    /**
     * Starts at -1 so the first record normally counts as coming from a new thread and gets a
     * leading blank line.
     */
    private volatile int lastThreadId = -1;

    @Override
    public String format(LogRecord record) {
        int currentThreadId = record.getThreadID();
        boolean isNewThread = (lastThreadId != currentThreadId);

        lastThreadId = currentThreadId; // update last known thread ID

        String threadName = AgentMessageProcessor.getCurrentTaskName();
        if (threadName == null) {
            Thread thread = Thread.currentThread();
            threadName = thread.getName();
        }
       StringBuilder sb = new StringBuilder(128);
        if (isNewThread) {
            sb.append(NEW_LINE);
        }
        sb.append("[")
                .append(currentThreadId).append(DELIMITER)
                .append(LOG_TIMESTAMP_FORMATTER.format(Instant.ofEpochMilli(record.getMillis()))).append(DELIMITER)
                .append(threadName).append(DELIMITER)
                .append(record.getLevel()).append(DELIMITER)
                .append(getSimpleClassAndMethod(record)).append("] ");

        formatMessage(sb, record);

        if (record.getThrown() != null) {
            sb.append(getStackTrace(record.getThrown()));
        }
        return sb.append(NEW_LINE).toString();
    }

    /**
     * Keeps only the simple class name, so "com.x.Foo" with method "run" gives "Foo.run"; with no
     * source class, the logger name is used instead.
     */
    private String getSimpleClassAndMethod(LogRecord record) {
        String className = record.getSourceClassName();
        String methodName = record.getSourceMethodName();

        if (className == null) {
            return record.getLoggerName();
        }

        int lastDot = className.lastIndexOf('.');
        String simpleClassName = (lastDot != -1) ? className.substring(lastDot + 1) : className;

        return (methodName != null) ? simpleClassName + "." + methodName : simpleClassName;
    }

    private void formatMessage(StringBuilder sb, LogRecord record) {
        String message = record.getMessage();
        Object[] params = record.getParameters();

        // MessageFormat runs only when parameters exist and the message contains "{", so "took {0}
        // ms" with [5] gives "took 5 ms".
        if (params != null && params.length > 0) {
            sb.append(message.contains("{") ? MessageFormat.format(message, params) : message);
        } else {
            sb.append(message);
        }
    }

    private String getStackTrace(Throwable throwable) {
        StringWriter sw = new StringWriter(256);
        try (PrintWriter pw = new PrintWriter(sw)) {
            throwable.printStackTrace(pw);
        }
        return sw.toString();
    }
}
