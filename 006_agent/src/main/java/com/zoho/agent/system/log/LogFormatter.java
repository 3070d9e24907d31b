/*
 * Formats each log record as a bracketed header of thread id, timestamp, level and source,
 * followed by the message, any stack trace and a blank line. The timestamp uses the same pattern
 * that LogHandler stamps on console output.
 */
package com.zoho.agent.system.log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {

    private static final String NEW_LINE = "\n";
    private static final String DELIMITER = "|";

    @Override
    public String format(LogRecord record) {
        StringBuilder sb = new StringBuilder();

        // A new SimpleDateFormat is built for each record, so no formatter instance is shared
        // across logging threads.
        Date date = new Date(record.getMillis());
        sb.append("[")
                .append(record.getThreadID())
                .append(DELIMITER)
                .append(new SimpleDateFormat(LogHandler.LOG_DATE_FORMATTER).format(date))
                .append(DELIMITER)
                .append(record.getLevel())
                .append(DELIMITER);

        // Prepare Log info
        if (record.getSourceClassName() != null) {
            // The source class, extended with the method when one is recorded, is preferred; the
            // logger name is used only when no class is recorded.
            String str = record.getSourceClassName();
            if (record.getSourceMethodName() != null) {
                str = str + "." + record.getSourceMethodName();
            }
            sb.append(str);
        } else {
            sb.append(record.getLoggerName());
        }
        sb.append("]").append(" ");

        // Record message
        String msg = record.getMessage();
        Object[] parameters = record.getParameters();
        if (parameters != null && parameters.length != 0) {
            // A brace means MessageFormat placeholders such as {0} are substituted; otherwise each
            // parameter is appended after the message with a trailing space, and a null parameter
            // prints as null.
            if (msg.contains("{")) {
                sb.append(MessageFormat.format(msg, parameters));
            } else {
                sb.append(msg).append(" ");
                for (Object parameter : parameters) {
                    sb.append(parameter != null ? parameter.toString() : null).append(" ");
                }
            }
        } else {
            sb.append(msg);
        }

        // Format exception details
        sb.append(NEW_LINE);
        if (record.getThrown() != null) {
            Throwable thrown = record.getThrown();

            // The stack trace is printed into an in-memory StringWriter, and the whole text is
            // then appended to the record.
            try (Writer writer = new StringWriter(); PrintWriter printWriter = new PrintWriter(writer);) {
                thrown.printStackTrace(printWriter);
                sb.append(writer);
            }
            catch (RuntimeException | IOException ex) {
                sb.append("Exception while printing StackTrace: ").append(ex.getMessage());
            }

        }

        // This second newline leaves a blank line after each record, or after its stack trace.
        sb.append(NEW_LINE);
        return sb.toString();
    }
}
