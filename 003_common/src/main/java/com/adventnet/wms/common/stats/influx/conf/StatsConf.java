package com.adventnet.wms.common.stats.influx.conf;

import com.adventnet.wms.common.stats.influx.StatsDB;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The definitions of the influx stats. A definition is a JSON array:
 * [[stattype, db, retention policy, measurement, instantDispatch, rangeData, minRange, maxRange,
 * sampleTimeInMillis, excludeServerIP, highPrecisionRange, rangeDataType], [tags], [string fields],
 * [counted fields]].
 */
public class StatsConf
{
    private static final Logger LOGGER = Logger.getLogger(StatsConf.class.getName());
    private static String serverIp;

    /**
     * Loads the definitions (stat key to definition); true if all of them are valid.
     */
    public static boolean loadStatsKeyDef(Hashtable<String, String> statsDefs)
    {
        boolean loaded = statsDefs != null && !statsDefs.isEmpty();
        if (statsDefs != null) {
            for (Map.Entry<String, String> def : statsDefs.entrySet()) {
                try {
                    StatsDB.addStatRecord(def.getKey(), def.getValue());
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Invalid stats definition key=" + def.getKey() + " def=" + def.getValue(), e);
                    loaded = false;
                }
            }
        }
        return loaded;
    }

    public static synchronized String getServerIp()
    {
        if (serverIp == null) {
            try {
                serverIp = InetAddress.getLocalHost().getHostAddress();
            } catch (Exception e) {
                serverIp = "127.0.0.1";
            }
        }
        return serverIp;
    }
}
