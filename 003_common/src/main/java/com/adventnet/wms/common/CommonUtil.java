package com.adventnet.wms.common;

import java.util.Hashtable;
import java.util.List;

/**
 * Small checks and formats shared by the WMS common classes.
 */
public class CommonUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(List list) {
        return list == null || list.isEmpty();
    }

    public static boolean isEmpty(Hashtable table) {
        return table == null || table.isEmpty();
    }

    /**
     * A byte count in a readable unit (B, KB, MB, GB).
     */
    public static String getMemSize(int bytes) {
        String[] units = {"B", "KB", "MB", "GB"};
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return unit == 0 ? bytes + " B" : String.format("%.2f %s", size, units[unit]);
    }
}
