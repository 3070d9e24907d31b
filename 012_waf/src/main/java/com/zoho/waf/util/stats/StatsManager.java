/*
 * Creates accumulators for a measurement, always with atomic counters.
 */
package com.zoho.waf.util.stats;

public class StatsManager {

    public static StatsAccumulator newAccumulator(Measurement measurement) {
        return new StatsAccumulator(measurement, true);
    }

}
