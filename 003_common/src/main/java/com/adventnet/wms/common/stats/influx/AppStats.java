/*
 * Holds one detached stats tree and its time key, so a StatRecord can later write that tree out as
 * lines.
 */
package com.adventnet.wms.common.stats.influx;

import java.util.concurrent.ConcurrentHashMap;

class AppStats extends Stats
{
    private StatRecord record;
    private ConcurrentHashMap stat;

    protected AppStats(long timekey, StatRecord rec, ConcurrentHashMap stat)
    {
        this.timeKey = timekey;
        this.record = rec;
        this.stat = stat;
    }
    @Override
    protected void dispatch() 
    {
        // timeKey is scaled by 1,000,000, the same factor StatRecord uses to turn milliseconds
        // into nanoseconds.
        this.record.dispatchDataAccumulated(0, stat, timeKey * 1000000L);
    }

    @Override
    public String toString() {
        return "AppStats{" + "timeKey=" + timeKey + ", record=" + record + ", stat=" + stat + '}';
    }
}
