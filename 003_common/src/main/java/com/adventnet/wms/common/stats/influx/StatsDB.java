package com.adventnet.wms.common.stats.influx;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The influx stats of this server. addData(key, tags..., string fields..., counted fields...) adds to the
 * StatRecord of the key: instant stats are sent at once, the others summed and sent each interval
 * (the record's sample time, else the system property wms.stats.interval in milliseconds, 60000 by
 * default) as AppStats. StatsDispatchManager writes them to InfluxDB.
 */
public class StatsDB
{
    private static final Logger LOGGER = Logger.getLogger(StatsDB.class.getName());
    private static final ConcurrentHashMap<String, StatRecord> records = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Long> lastDispatch = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, AtomicLong> errors = new ConcurrentHashMap<>();
    private static Thread dispatcher;

    public static void addStatRecord(String key, String def) throws Exception
    {
        records.put(key, new StatRecord(key, def));
    }

    public static synchronized void initialize()
    {
        if (dispatcher != null) {
            return;
        }
        dispatcher = new Thread("StatsDB-dispatcher") {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(Math.min(1000L, getInterval()));
                        dispatchDue(System.currentTimeMillis());
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "StatsDB dispatch failed", e);
                    }
                }
            }
        };
        dispatcher.setDaemon(true);
        dispatcher.start();
    }

    private static long getInterval()
    {
        return Long.getLong("wms.stats.interval", 60000L);
    }

    private static void dispatchDue(long now)
    {
        for (Map.Entry<String, StatRecord> entry : records.entrySet()) {
            StatRecord record = entry.getValue();
            if (record.isInstantDispatch()) {
                continue;
            }
            long interval = record.isSampleTimeAvailable() ? record.getSampleTimeInMills() : getInterval();
            Long last = lastDispatch.putIfAbsent(entry.getKey(), now);
            if (last == null || now - last < interval) {
                continue;
            }
            lastDispatch.put(entry.getKey(), now);
            ConcurrentHashMap stats = record.getStatsData();
            if (!stats.isEmpty()) {
                new AppStats(now - now % interval, record, stats).dispatch();
            }
        }
    }

    public static void addData(Object... values)
    {
        if (values == null || values.length < 2) {
            return;
        }
        StatRecord record = records.get(String.valueOf(values[0]));
        if (record == null) {
            return;
        }
        if (record.isInstantDispatch()) {
            record.dispatchData(System.currentTimeMillis(), values);
        } else if (record.isRangeData()) {
            record.addRangeData(values);
        } else {
            record.addData(values);
        }
    }

    public static String getPrd()
    {
        return System.getProperty("wms.prd", "wms");
    }

    public static void recordError(String moduleCode, String errorCode, int count)
    {
        errors.computeIfAbsent(moduleCode + "_" + errorCode, k -> new AtomicLong()).addAndGet(count);
        LOGGER.log(Level.FINE, "Stats error module={0} code={1}", new Object[]{moduleCode, errorCode});
    }
}
