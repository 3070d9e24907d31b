/*
 * Deletes files after a delay on a background daemon thread. scheduleFileForDeletion adds entries
 * to a shared static DelayQueue, which only releases an entry once its deletion time has passed,
 * and the thread started by startAsyncFileCleanerThread polls the queue and deletes each released
 * file. shutdown stops the loop, deletes every file still queued at once, and interrupts the
 * thread. Scheduled files are deleted before shutdown only if the thread has been started.
 */
package com.zoho.agent.utils;

import java.time.Instant;
import java.util.Iterator;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AsyncFileCleaner {
    /**
     * Delay values in seconds for scheduleFileForDeletion, for example FIFTEEN_MIN is 900 and
     * TWO_HOUR is 7200.
     */
    public static final long TEN_SECS = 10L;
    public static final long ONE_MIN = 60L;
    public static final long FIFTEEN_MIN = 15 * 60L;
    public static final long ONE_HOUR = 60 * 60L;
    public static final long TWO_HOUR = 2 * 60 * 60L;
    private static final Logger LOGGER = Logger.getLogger(AsyncFileCleaner.class.getName());

    private static final DelayQueue<ScheduledFile> SCHEDULED_FILE_DELAY_QUEUE = new DelayQueue<>();
    /**
     * Starts true and is only cleared by shutdown and never reset, so a thread started after
     * shutdown leaves its loop at once.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(true);
    private static Thread deletionThread;

    public static void startAsyncFileCleanerThread() {
        LOGGER.log(Level.INFO, "Starting the AsyncFileCleaner thread.");
        // Each call creates and starts a new thread and overwrites deletionThread; as a daemon it
        // does not keep the JVM alive.
        deletionThread = new Thread(AsyncFileCleaner::runDeletionThread);
        deletionThread.setDaemon(true);
        deletionThread.start();
    }

    private static void runDeletionThread() {
        try {
            while (RUNNING.get()) {
                try {
                    // poll returns only an entry whose delay has expired, waiting at most one
                    // second, so RUNNING is rechecked about once a second.
                    final ScheduledFile nextFile = SCHEDULED_FILE_DELAY_QUEUE.poll(1, TimeUnit.SECONDS);
                    if (nextFile != null) {
                        LOGGER.log(Level.INFO, "Deleting scheduled file: {0}", nextFile.filePath);
                        FileUtil.forceDeleteFileIfExists(nextFile.filePath);
                    }
                } catch (InterruptedException e) {
                    // Sets the interrupt flag again; the loop still continues while RUNNING is
                    // true.
                    Thread.currentThread().interrupt();
                    LOGGER.log(Level.SEVERE, "AsyncFileCleaner thread interrupted.", e);
                }
            }
        }finally {
            LOGGER.log(Level.INFO, "AsyncFileCleaner thread stopped.");
        }
    }

    /**
     * The delay counts in seconds from now; null or empty paths are skipped, and each path takes
     * its own Instant.now(), so a delay of 60 deletes it about a minute after the call.
     */
    public static void scheduleFileForDeletion(long delaySeconds, String ...paths) {
        for (String filePath : paths) {
            if (filePath != null && !filePath.isEmpty()) {
                final Instant deletionTime = Instant.now().plusSeconds(delaySeconds);
                final ScheduledFile scheduledFile = new ScheduledFile(filePath, deletionTime);
                SCHEDULED_FILE_DELAY_QUEUE.offer(scheduledFile);
                LOGGER.log(Level.INFO, "File scheduled for deletion: {0} at {1}", new Object[]{filePath, deletionTime});
            }
        }
    }

    public static void shutdown() {
        LOGGER.log(Level.INFO, "Shutting down AsyncFileCleaner...");
        RUNNING.set(false);
        // The iterator covers both expired and unexpired entries, so every pending file is deleted
        // now, whatever its scheduled time.
        final Iterator<ScheduledFile> iterator = SCHEDULED_FILE_DELAY_QUEUE.iterator();
        while (iterator.hasNext()) {
            final ScheduledFile file = iterator.next();
            LOGGER.log(Level.FINE, "Deleting file during shutdown: {0}", file.filePath);
            FileUtil.forceDeleteFileIfExists(file.filePath);
            iterator.remove();
        }
        if (deletionThread != null) {
            deletionThread.interrupt();
        }
        LOGGER.log(Level.INFO, "AsyncFileCleaner thread stopped in shutdown hook.");
    }

    private static class ScheduledFile implements Delayed {
        private final String filePath;
        private final Instant deletionTime;

        ScheduledFile(String filePath, Instant deletionTime) {
            this.filePath = filePath;
            this.deletionTime = deletionTime;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            // Remaining milliseconds are clamped at zero and converted to the requested unit,
            // which truncates: 1500 ms left becomes 1 in SECONDS.
            final long diff = deletionTime.toEpochMilli() - Instant.now().toEpochMilli();
            return unit.convert(Math.max(diff, 0), TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(Delayed o) {
            if (this == o) return 0;
            if (o instanceof ScheduledFile other) {
                return this.deletionTime.compareTo(other.deletionTime);
            }
            return Long.compare(this.getDelay(TimeUnit.MILLISECONDS), o.getDelay(TimeUnit.MILLISECONDS));
        }
    }
}
