package com.adventnet.wms.common.components.net.util;

import java.util.HashMap;

/**
 * Helpers of the WCP classes: a lock object per name, shared while some thread holds it.
 */
public class WCPUtil {

    private static final HashMap<String, Object[]> locks = new HashMap<String, Object[]>();

    /**
     * The lock object of key; each call is to be followed by releaseObjLock(key).
     */
    public static Object getObjLock(String key) {
        synchronized (locks) {
            Object[] lock = locks.get(key);
            if (lock == null) {
                lock = new Object[]{new Object(), 0};
                locks.put(key, lock);
            }
            lock[1] = (Integer) lock[1] + 1;
            return lock[0];
        }
    }

    public static void releaseObjLock(String key) {
        synchronized (locks) {
            Object[] lock = locks.get(key);
            if (lock != null) {
                int users = (Integer) lock[1] - 1;
                if (users <= 0) {
                    locks.remove(key);
                } else {
                    lock[1] = users;
                }
            }
        }
    }

    /**
     * Serving modes: RW (read-write) and RO (read-only).
     */
    public static boolean isValidServingMode(String servingMode) {
        return "RW".equals(servingMode) || "RO".equals(servingMode);
    }

    public static long parseLong(String value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
