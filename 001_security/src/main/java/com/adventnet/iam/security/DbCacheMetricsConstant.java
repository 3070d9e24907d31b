/*
 * Metric names for the cache window timers: one increment timer for each of the fixed, sliding,
 * rolling and live windows, plus a decrement timer for the live window.
 */
package com.adventnet.iam.security;

public class DbCacheMetricsConstant {

    public static final String FIXED_WINDOW_INCREMENT_TIMER     = "fixed.window.increment.timer";
    public static final String SLIDING_WINDOW_INCREMENT_TIMER   = "sliding.window.increment.timer";
    public static final String ROLLING_WINDOW_INCREMENT_TIMER   = "rolling.window.increment.timer";
    public static final String LIVE_WINDOW_INCREMENT_TIMER      = "live.window.increment.timer";
    public static final String LIVE_WINDOW_DECREMENT_TIMER      = "live.window.decrement.timer";
}
