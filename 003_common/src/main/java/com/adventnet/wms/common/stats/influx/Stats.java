package com.adventnet.wms.common.stats.influx;

/**
 * Statistics gathered for one time window (timeKey, in milliseconds), sent by dispatch().
 */
abstract class Stats
{
    protected long timeKey;

    protected abstract void dispatch();
}
