/*
 * Defines one Micrometer timer for each rate-limiter cache operation, such as a fixed-window
 * increment or a rolling-window get, each paired with the window type it serves. Each timer is
 * built when the enum is first loaded and is then reused for as long as the enum is loaded.
 * Callers use getWindowType to pick the constants that belong to a window and getTimer to record
 * how long each cache call takes.
 */
package com.zoho.waf.agent.ratelimiter.server;

import com.zoho.waf.api.protection.RateLimitProtectionRule.WindowType;
import com.zoho.waf.util.metrics.MetricsManager;

import io.micrometer.core.instrument.Timer;

import java.time.Duration;

public enum DbCacheTimerMetrics {

    /**
     * Tags alternate key and value, giving the keys window, operation and lua; the five
     * percentiles run from the median to the 99th.
     */
    DB_CACHE_FIXED_TIMER(WindowType.FIXED,"fixed.window.increment.timer",new String[]{"window","fixed","operation","increment","lua","false"},new double[]{0.5, 0.8, 0.9, 0.95, 0.99}),
    DB_CACHE_FIXED_EXPIRY_TIMER(WindowType.FIXED,"fixed.window.expiry.timer",new String[]{"window","fixed","operation","expiry","lua","false"},new double[]{0.5, 0.8, 0.9, 0.95, 0.99}),
    DB_CACHE_SLIDING_TIMER(WindowType.SLIDING,"sliding.window.increment.timer",new String[]{"window","sliding","operation","increment","lua","true"},new double[]{0.5, 0.8, 0.9, 0.95, 0.99}),
    
    DB_CACHE_ROLLING_TIMER(WindowType.ROLLING,"rolling.window.increment.timer",new String[]{"window","rolling","operation","increment","lua","true"},new double[]{0.5, 0.8, 0.9, 0.95, 0.99}),
    DB_CACHE_ROLLING_GET_HIP_TIMER(WindowType.ROLLING,"rolling.window.get.hip.timer",new String[]{"window","rolling","operation","get","lua","false"},new double[]{0.5, 0.8, 0.9, 0.95, 0.99}),
    DB_CACHE_ROLLING_ADD_HIP_TIMER(WindowType.ROLLING,"rolling.window.add.hip.timer",new String[]{"window","rolling","operation","setex","lua","false"},new double[]{0.5, 0.8, 0.9, 0.95, 0.99}),
    DB_CACHE_ROLLING_REMOVE_HIP_LOCK_TIMER(WindowType.ROLLING,"rolling.window.remove.hip.lock.timer",new String[]{"window","rolling","operation","delete","lua","false"},new double[]{0.5, 0.8, 0.9, 0.95, 0.99}),

    DB_CACHE_LIVE_ENTRY_TIMER(WindowType.LIVE,"live.window.increment.timer",new String[]{"window","live","operation","increment","lua","true"},new double[]{0.5, 0.8, 0.9, 0.95, 0.99}),
    DB_CACHE_LIVE_EXIT_TIMER(WindowType.LIVE,"live.window.decrement.timer",new String[]{"window","live","operation","decrement","lua","true"},new double[]{0.5, 0.8, 0.9, 0.95, 0.99});

    private final WindowType windowType;
    private final Timer timer;

    DbCacheTimerMetrics(WindowType windowType, String name,String[] tags, double[] percentilesArray) {
        this.windowType = windowType;
        Timer.Builder timer = Timer.builder(name)
                .tags(tags);
        // The builder changes in place, so these return values can be ignored; with a buffer
        // length of 1, percentiles cover samples from at most the last ten minutes.
        timer.distributionStatisticExpiry(Duration.ofMinutes(10));
        timer.distributionStatisticBufferLength(1);
        // A null or empty array skips percentile publishing; every constant here passes five
        // values.
        if(percentilesArray != null && percentilesArray.length > 0) {
            timer = timer.publishPercentiles(percentilesArray);
        }
        // MetricsManager turns the finished builder into the Timer this constant keeps.
        this.timer = MetricsManager.getTimer(timer);
    }

    public WindowType getWindowType() {
        return windowType;
    }

    public Timer getTimer() {
        return timer;
    }
}
