/*
 * Defines one Micrometer timer for each cache window operation, and ties each timer to the cache
 * pool whose configuration decides whether it is logged. Every timer is built once, when the enum
 * is initialised, and publishes the 50th, 80th, 90th, 95th and 99th percentiles.
 * DbCacheMetricsMonitoring reads the timers through getTimer.
 */
package com.adventnet.iam.security;

import com.zoho.security.cache.CacheConstants;
import com.zoho.waf.util.metrics.MetricsManager;

import io.micrometer.core.instrument.Timer;

import java.time.Duration;

public enum DbCacheTimerMetrics {
    
    DB_CACHE_FIXED_TIMER (
        CacheConstants.PoolNames.FIXED,
        DbCacheMetricsConstant.FIXED_WINDOW_INCREMENT_TIMER,
        new String[]{"window", "fixed", "operation", "increment", "lua", "false"},
        new double[]{0.5, 0.8, 0.9, 0.95, 0.99}
    ),

    DB_CACHE_SLIDING_TIMER (
        CacheConstants.PoolNames.SLIDING,
        DbCacheMetricsConstant.SLIDING_WINDOW_INCREMENT_TIMER,
        new String[]{"window", "sliding", "operation", "increment", "lua", "true"},
        new double[]{0.5, 0.8, 0.9, 0.95, 0.99}
    ),

    DB_CACHE_ROLLING_TIMER (
        CacheConstants.PoolNames.ROLLING,
        DbCacheMetricsConstant.ROLLING_WINDOW_INCREMENT_TIMER,
        new String[]{"window", "rolling", "operation", "increment", "lua", "true"},
        new double[]{0.5, 0.8, 0.9, 0.95, 0.99}
    ),

    DB_CACHE_LIVE_ENTRY_TIMER (
        CacheConstants.PoolNames.LIVE,
        DbCacheMetricsConstant.LIVE_WINDOW_INCREMENT_TIMER,
        new String[]{"window", "live", "operation", "increment", "lua", "true"},
        new double[]{0.5, 0.8, 0.9, 0.95, 0.99}
    ),

    /**
     * This constant and DB_CACHE_LIVE_ENTRY_TIMER share the LIVE pool, so configuring that pool
     * enables logging for both timers.
     */
    DB_CACHE_LIVE_EXIT_TIMER (
        CacheConstants.PoolNames.LIVE,
        DbCacheMetricsConstant.LIVE_WINDOW_DECREMENT_TIMER,
        new String[]{"window", "live", "operation", "decrement", "lua", "true"},
        new double[]{0.5, 0.8, 0.9, 0.95, 0.99}
    );
 
    private final CacheConstants.PoolNames poolName;
    private final Timer timer;

    DbCacheTimerMetrics(CacheConstants.PoolNames poolName, String calcName, String[] tags, double[] percentiles) {

        this.poolName = poolName;

        Timer.Builder timerBuilder = Timer
        .builder(calcName)
        .tags(tags);
        // With a 10-minute expiry and a buffer length of 1, the percentiles and max cover samples
        // since the last reset, and are cleared completely every 10 minutes instead of rotating.
        timerBuilder.distributionStatisticExpiry(Duration.ofMinutes(10));
        timerBuilder.distributionStatisticBufferLength(1);

        // A null or empty array leaves the builder without published percentiles.
        if(percentiles != null && percentiles.length > 0) {
            timerBuilder = timerBuilder.publishPercentiles(percentiles);
        }
        this.timer = MetricsManager.getTimer(timerBuilder);
    }

    public CacheConstants.PoolNames getPoolName() {
        return poolName;
    }

    public Timer getTimer() {
        return timer;
    }
}
