/*
 * Counts events per stats key for one measurement. Each key gets one counter per measurement
 * field, and a loading cache creates that counter array the first time the key is seen. Both
 * accumulate methods ignore keys that belong to another measurement, fetch or create the array,
 * and add to each counter. Keys that yield no array are dropped without error. The cache's map and
 * metric object are exposed so callers can read the totals.
 */
package com.zoho.waf.util.stats;

import com.github.benmanes.caffeine.cache.LoadingCache;
import com.zoho.waf.util.cache.CacheManager;

import java.util.concurrent.ConcurrentMap;
import java.util.logging.Logger;

public class StatsAccumulator {

    public static final Logger LOGGER = Logger.getLogger(StatsAccumulator.class.getName());

    private final Measurement measurement;
    private final LoadingCache<StatsKeyBase, IntWrapper[]> statsCache;
    private StatAccumulatorMetric statsMetric;

    StatsAccumulator(Measurement measurement, boolean atomic) {
        this.measurement = measurement;
        statsMetric = new StatAccumulatorMetric();
        // The loader checks the key's own measurement window, but sizes the array from this
        // accumulator's measurement.
        statsCache = CacheManager.createCacheWithRecordStats("stats-accumulator", statsMetric, statsKey -> {
            StatsKeyBase k = (StatsKeyBase) statsKey;
            // keys whose measurement window has already passed get no counters
            if (k.startTimestamp + k.getMeasurement().getWindowDuration().toMillis() > System.currentTimeMillis()) {
                IntWrapper[] intWrappers = IntWrapper.getWrapper(atomic, measurement.getFields().size());
                return intWrappers;
            }
            // In Caffeine, a null from the loader stores no entry, so get returns null and the
            // callers skip counting.
            return null;
        }, "measurement", this.measurement.getName());
    }

    public void accumulate(StatsKeyBase key) {
        // Measurements are compared by identity, so an equal but distinct Measurement instance is
        // ignored.
        if (key.getMeasurement() == measurement) {
            IntWrapper[] intWrappers = statsCache.get(key);
            if (intWrappers != null) {
                for (IntWrapper intWrapper : intWrappers) {
                    intWrapper.add(1);
                }
            }
        }
    }

    /**
     * count[idx] is added to field idx, so count needs at least one value per field. With 3
     * fields, accumulate(key, 2, 0, 5) adds 2, 0 and 5, while passing two values throws
     * ArrayIndexOutOfBoundsException.
     */
    public void accumulate(StatsKeyBase key, int... count) {
        if (key.getMeasurement() == measurement) {
            IntWrapper[] intWrappers = statsCache.get(key);
            if (intWrappers != null) {
                for (int idx = 0; idx < intWrappers.length; idx++) {
                    intWrappers[idx].add(count[idx]);
                }
            }
        }
    }

    /**
     * @return the measurement
     */
    public Measurement getMeasurement() {
        return measurement;
    }

    /**
     * A key appears here only after accumulate has loaded counters for it.
     */
    public ConcurrentMap<StatsKeyBase, IntWrapper[]> getAsMap() {
        return statsCache.asMap();
    }

    /**
     * @return the statsMetric
     */
    public StatAccumulatorMetric getStatsMetric() {
        return statsMetric;
    }

}
