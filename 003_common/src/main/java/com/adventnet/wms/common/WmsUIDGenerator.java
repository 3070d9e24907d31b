package com.adventnet.wms.common;

/**
 * Unique ids of this node: milliseconds since 2020, the cluster and node numbers and a sequence within
 * the millisecond, packed in a long (41 + 8 + 6 + 8 bits).
 */
public class WmsUIDGenerator {

    private static final long EPOCH = 1577836800000L;
    private static long cluster = 0;
    private static long node = 0;
    private static long lastMillis = -1;
    private static long sequence = 0;

    public static synchronized void initialize(long clusterId, long nodeId) {
        cluster = clusterId & 0xFF;
        node = nodeId & 0x3F;
    }

    public static synchronized long getUID() {
        long millis = System.currentTimeMillis();
        if (millis <= lastMillis) {
            millis = lastMillis;
            sequence = (sequence + 1) & 0xFF;
            if (sequence == 0) {
                millis = ++lastMillis;
            }
        } else {
            sequence = 0;
        }
        lastMillis = millis;
        return ((millis - EPOCH) << 22) | (cluster << 14) | (node << 8) | sequence;
    }
}
