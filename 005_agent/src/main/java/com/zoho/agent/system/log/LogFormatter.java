/*
 * Formats each java.util.logging record as a bracketed header of thread id, timestamp, level and
 * source, followed by the message, an optional stack trace and a blank line.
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

/**
 * @Desc This class is help in formatting the logs. It contains the
 * formatter for the log.
 */
public class LogFormatter extends Formatter {

    private static final String NEW_LINE = "\n";
    private static final String DELIMITER = "|";

    @Override
    public String format(LogRecord record) {

        StringBuilder sb = new StringBuilder();
        Date date = new Date(record.getMillis());
        // The timestamp pattern matches Date.toString in the default locale and time zone;
        // building a new SimpleDateFormat per record means no formatter instance is shared between
        // threads.
        sb.append("[").append(record.getThreadID()).append(DELIMITER)
                .append(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy").format(date))
                .append(DELIMITER).append(record.getLevel()).append(DELIMITER);
        // The source is class.method when both are known, the class alone when no method was
        // recorded, and the logger name when no class was recorded.
        if (record.getSourceClassName() != null) {
            String sourceName = record.getSourceClassName();
            if (record.getSourceMethodName() != null) {
                sourceName += "." + record.getSourceMethodName();
            }
            sb.append(sourceName);
        } else {
            sb.append(record.getLoggerName());
        }

        sb.append("]").append(" ");

        String msg = record.getMessage();
        Object[] parameters = record.getParameters();
        // Three cases: with no parameters the raw message is printed; a message with a brace is
        // filled by MessageFormat, so "Size {0}" with 5 gives "Size 5"; otherwise the parameters
        // follow the message, space separated, with null printed as null.
        if (parameters == null || parameters.length == 0) {
            sb.append(msg);
        } else if (msg.contains("{")) {
            sb.append(MessageFormat.format(msg, parameters));
        } else {
            sb.append(msg).append(" ");
            for (Object parameter : parameters) {
                sb.append(parameter != null ? parameter.toString() : null).append(" ");
            }
        }
        sb.append(NEW_LINE);
        // The stack trace follows the message line, and the final newline leaves a blank line
        // between records.
        if (record.getThrown() != null) {
            Throwable thrown = record.getThrown();
            try (Writer result = new StringWriter(); PrintWriter printWriter = new PrintWriter(result)) {
                thrown.printStackTrace(printWriter);
                sb.append(result);
            } catch (RuntimeException | IOException e) {
                sb.append("Exception while printing StackTrace: ").append(e.getMessage());
            }
        }
        sb.append(NEW_LINE);
        return sb.toString();
    }
}
