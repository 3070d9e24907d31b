// Stand-in for the Zoho security event framework's performance-anomaly event: a MIME detection that took longer than
// the setting zsec.mime.detection.threshold.ms (default 1000) is logged.
package com.zoho.security.eventfw.pojos.log;

import com.zoho.security.eventfw.ExecutionTimer;

import java.util.logging.Level;
import java.util.logging.Logger;

public enum ZSEC_PERFORMANCE_ANOMALY {
    MIME_DETECTION;

    private static final Logger LOGGER = Logger.getLogger(ZSEC_PERFORMANCE_ANOMALY.class.getName());

    public static void pushMimeDetection(String uri, Object fileName, String contentType, ExecutionTimer timer) {
        long took = timer.getExecutionTimeInMillis();
        if (took > Long.getLong("zsec.mime.detection.threshold.ms", 1000)) {
            LOGGER.log(Level.WARNING, "{0}: {1} ms for {2} ({3}) at {4}", new Object[] {MIME_DETECTION, took, fileName, contentType, uri});
        }
    }
}
