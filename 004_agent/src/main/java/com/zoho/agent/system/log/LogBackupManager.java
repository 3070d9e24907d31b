package com.zoho.agent.system.log;

import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.system.log.util.LogHandlerConstants;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Manages the log backup process for the Agent system.
 *
 * <p>This class collects entries from the two oldest rotated agent log files,
 * filters them by timestamp, compresses them,
 * and maintains one compressed backup file (`agent-log-backup.zip`).</p>
 *
 *
 * <p><b>Behavior:</b></p>
 * <ul>
 *   <li>If the backup already exists, its entries within the retention period are kept and new log entries beyond the last processed timestamp are appended.</li>
 *   <li>If the backup does not exist, the max retention from AgentConfigCache (default: 30 days) is used.</li>
 *   <li>Logs older than or equal to the last processed timestamp are skipped.</li>
 *   <li>The backup and merge process is performed in a memory-efficient streaming manner.</li>
 * </ul>
 *
 * @see AgentConfigCache
 * @see FileUtil
 */

public class LogBackupManager implements Runnable, LogHandlerConstants {
    private static final Logger LOGGER = Logger.getLogger(LogBackupManager.class.getName());
    /**
     * Lines written between explicit flushes of the backup writer. The counter restarts at 0 after
     * each flush.
     */
    private static final int FLUSH_THRESHOLD_LINES = 1000;

    private final Path logDir;
    private final int maxLogFileCount;
    private final int maxLogsRetentionMinutes;
    private final Instant retentionThreshold;
    private Instant lastProcessedTimestamp;

    public LogBackupManager() {
        this.logDir = Paths.get(AgentConstants.AGENT_LOGS);
        // Rotated files are read as agent-log0.txt to agent-log{count-1}.txt. With the default of
        // 12, the two oldest are agent-log11.txt and agent-log10.txt.
        this.maxLogFileCount = Integer.parseInt(LogHandler.getProperty("java.util.logging.FileHandler.count", "12"));
        this.maxLogsRetentionMinutes = Integer.parseInt(AgentConfigCache.getConfigProperty("LOGS_MAX_RETENTION_MINUTES", "43200"));
        // Fixed once per instance. The default of 43200 minutes is 30 days before construction,
        // and every run of this instance reuses that same instant.
        this.retentionThreshold = Instant.now().minusSeconds(TimeUnit.MINUTES.toSeconds(maxLogsRetentionMinutes));
        // Placeholder only; run replaces it with the newest timestamp found in the existing
        // backup.
        this.lastProcessedTimestamp = Instant.EPOCH;
    }

    @Override
    public void run() {
        LOGGER.info("Starting log backup...");
        try {
            Path oldestLog = logDir.resolve(String.format("agent-log%d.txt", maxLogFileCount - 1));
            Path prevLog = logDir.resolve(String.format("agent-log%d.txt", maxLogFileCount - 2));

            if (Files.notExists(oldestLog) && Files.notExists(prevLog)) {
                LOGGER.info("No logs found to back up.");
                return;
            }
            // This must come before the merge. A backup that cannot be read is deleted here, so
            // the merge starts fresh instead of failing the whole run. The result is never earlier
            // than retentionThreshold.
            this.lastProcessedTimestamp = determineLastBackupTimestamp();

            // The new archive is built beside the old one, which is still read during the merge.
            // The old backup stays untouched until the final move and is kept as it was if
            // anything fails.
            Path tempBackup = logDir.resolve("agent-log-backup-temp.zip");
            try (OutputStream fos = Files.newOutputStream(tempBackup, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                 BufferedOutputStream bos = new BufferedOutputStream(fos);
                 ZipOutputStream zipOut = new ZipOutputStream(bos)) {

                zipOut.setLevel(Deflater.BEST_COMPRESSION);
                // Single entry; both readers in this class read only the first entry of the
                // archive.
                zipOut.putNextEntry(new ZipEntry("log-backup.txt"));

                try (     BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(zipOut, StandardCharsets.UTF_8))) {

                    // This order keeps the output chronological: retained backup entries first,
                    // then the oldest rotated file, then the next older one.
                    mergeExistingBackup(writer);
                    appendLogFile(oldestLog, writer);
                    LOGGER.log(Level.INFO, "Processing oldest log file.");

                    appendLogFile(prevLog, writer);
                    LOGGER.log(Level.INFO, "Processing previous log file.");

                    // Buffered characters must reach the zip stream before the entry is closed, or
                    // they would be written after it.
                    writer.flush();
                    zipOut.closeEntry();
                }
            }

            // The temporary file sits in the same directory, so one rename replaces the backup. If
            // an atomic move is refused, the exception reaches the catch below and the previous
            // backup remains.
            Files.move(tempBackup, logDir.resolve("agent-log-backup.zip"),StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);

            LOGGER.info("Log backup completed.");

        } catch (Exception e) {
            // Every failure ends here, so run never throws to its caller.
            LOGGER.log(Level.SEVERE, "Log backup failed", e);
        }
    }

    /**
     * Determines the latest log timestamp present in existing 'agent-log-backup.zip'.
     * <p>
     * Reads entries from the ZIP file and compares retention timestamps.
     * If the file is corrupted, the invalid ZIP is deleted and the process continues
     * using the configured retention lower timestamp.
     * <p>
     * @return Instant representing max timestamp or the default lower limit.
     *
     */
    private Instant determineLastBackupTimestamp() {
        Path backupFile = logDir.resolve("agent-log-backup.zip");
        if (Files.notExists(backupFile)) return this.retentionThreshold;

        // Starting from the retention threshold means entries already past retention never raise
        // the result.
        Instant maxTimestamp = this.retentionThreshold;

        try (InputStream fis = Files.newInputStream(backupFile);
             ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(fis))) {

            // Only the first entry is read. An archive with no entry yields no lines, and the
            // threshold is returned.
            zipIn.getNextEntry();

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(zipIn, StandardCharsets.UTF_8))) {
                StringBuilder logBlock = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    // A header line closes the previous block. Lines before the first header, such
                    // as a leading blank line, form a block without a timestamp and are ignored.
                    if (isLogStartLine(line)) {
                        maxTimestamp = updateMaxTimestamp(logBlock.toString(), maxTimestamp);
                        logBlock.setLength(0);
                    }
                    logBlock.append(line).append('\n');
                }
                // The last block has no following header to close it.
                maxTimestamp = updateMaxTimestamp(logBlock.toString(), maxTimestamp);
            }

            LOGGER.info("Last processed timestamp from backup: " + maxTimestamp);
            return maxTimestamp;
        } catch (IOException e) {
            LOGGER.warning("Error reading backup file. Resetting. " + e.getMessage());
            FileUtil.deleteFileIfExists(backupFile.toFile());
            return retentionThreshold;
        }
    }

    /**
     * Merges all valid log entries from the existing backup file into a new backup stream.
     * <p>
     * Only logs newer than the retention threshold are retained.
     * <p>
     * @param writer BufferedWriter to write merged logs into backup output.
     *
     */
    private void mergeExistingBackup(BufferedWriter writer) throws IOException {
        Path existingBackup = logDir.resolve("agent-log-backup.zip");
        if (Files.notExists(existingBackup)) {
            LOGGER.info("No existing backup found. Starting fresh.");
            return;
        }

        try (InputStream fis = Files.newInputStream(existingBackup);
             ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(fis))) {

            zipIn.getNextEntry();
            try (     BufferedReader reader = new BufferedReader(new InputStreamReader(zipIn, StandardCharsets.UTF_8))) {

                StringBuilder logBlock = new StringBuilder();
                String line;
                int lineCount = 0;

                while ((line = reader.readLine()) != null) {
                    if (isLogStartLine(line)) {
                        // Retained entries are filtered by retention only, not by the last
                        // processed timestamp, so everything newer than the threshold is carried
                        // over.
                        lineCount = this.writeLogIfNew(writer, logBlock.toString(), this.retentionThreshold, lineCount);
                        logBlock.setLength(0);
                    }
                    logBlock.append(line).append('\n');
                }
                // The last block is flushed here. The returned count is not needed because nothing
                // follows.
                this.writeLogIfNew(writer, logBlock.toString(), this.retentionThreshold, lineCount);
            }
        }

        LOGGER.info("Merged existing backup logs into new backup.");
    }

    /**
     * Appends timestamp-filtered log entries from a given log file into the provided writer.
     * <p>
     * Filtering is done using the retention threshold or the previously determined last processed timestamp.
     * <p>
     *
     */
    private void appendLogFile(Path logFile, BufferedWriter writer) throws IOException {
        // An absent rotated file adds nothing.
        if (Files.notExists(logFile)) return;

        try ( BufferedReader reader = Files.newBufferedReader(logFile, StandardCharsets.UTF_8)) {
            StringBuilder logBlock = new StringBuilder();
            String line;
            int lineCount = 0;

            while ((line = reader.readLine()) != null) {
                if (isLogStartLine(line)) {
                    // Only entries strictly newer than the newest entry already in the backup are
                    // added. A file seen on an earlier run is therefore not duplicated, and
                    // entries stamped exactly at that instant are dropped. The line counter starts
                    // again for each file.
                    lineCount = this.writeLogIfNew(writer, logBlock.toString(), this.lastProcessedTimestamp, lineCount);
                    logBlock.setLength(0);
                }
                logBlock.append(line).append('\n');
            }
            this.writeLogIfNew(writer, logBlock.toString(), this.lastProcessedTimestamp, lineCount);
        }
    }

    /**
     * Writes the log entry to the writer only if its timestamp is after the reference time.
     * <p>
     * Also flushes the writer every 1000 lines to control memory usage.
     * <p>
     *
     * @param writer    Writer for output.
     * @param logEntry  Full log entry (multiline).
     * @param reference Timestamp reference to compare.
     * @param count     Current line count.
     *
     */
    private int writeLogIfNew(BufferedWriter writer, String logEntry, Instant reference, int count) throws IOException {
        Instant timestamp = parseLogTimestamp(logEntry);
        // Blocks without a parseable timestamp are dropped. Example: at a count of 998, a 5-line
        // entry brings it to 1003, so the writer is flushed and 0 is returned.
        if (timestamp != null && timestamp.isAfter(reference)) {
            writer.write(logEntry);
            count += countLines(logEntry);
            if (count >= FLUSH_THRESHOLD_LINES) {
                writer.flush();
                return 0;
            }
        }
        return count;
    }

    private Instant updateMaxTimestamp(String logEntry, Instant currentMax) {
        Instant timestamp = parseLogTimestamp(logEntry);
        return (timestamp != null && timestamp.isAfter(currentMax)) ? timestamp : currentMax;
    }

    private boolean isLogStartLine(String line) {
        if (line != null && line.startsWith("[")) {
            int end = line.indexOf(']');
            if (end < 0) return false;
            // This expects a header like [threadId|timestamp|...], as written by LogFormatter. The
            // second field between '[' and the first ']' must parse with LOG_TIMESTAMP_FORMATTER.
            String[] parts = line.substring(1, end).split("\\|");
            if (parts.length < 2) return false;
            try {
                LOG_TIMESTAMP_FORMATTER.parse(parts[1].trim());
                return true;
            } catch (DateTimeParseException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Parses the timestamp from the first line of a log entry.
     *
     * Expected format: [threadId|timestamp|...]
     *
     * @param logEntry Multiline string representing a full log entry
     * @return Parsed Instant if timestamp was valid, else null
     */
    private Instant parseLogTimestamp(String logEntry) {
        try (BufferedReader reader = new BufferedReader(new StringReader(logEntry))) {
            String firstLine = reader.readLine();
            if (firstLine != null && firstLine.startsWith("[")) {
                int end = firstLine.indexOf(']');
                if (end < 0) return null;
                String[] parts = firstLine.substring(1, end).split("\\|");
                // Instant.from can still fail on a header that isLogStartLine accepted. That
                // exception is caught below and null is returned, so callers drop the entry.
                return (parts.length >= 2) ? LOG_TIMESTAMP_FORMATTER.parse(parts[1].trim(), Instant::from) : null;
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Timestamp parse error", e);
        }
        return null;
    }

    private int countLines(String text) {
        // Every stored line ends with '\n', so this equals the number of lines in the block.
        return (int) text.chars().filter(ch -> ch == '\n').count();
    }
}
