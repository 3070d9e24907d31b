package com.zoho.waf.util.stats;

import java.util.concurrent.atomic.LongAdder;

import com.github.benmanes.caffeine.cache.RemovalCause;
import com.github.benmanes.caffeine.cache.stats.CacheStats;
import com.github.benmanes.caffeine.cache.stats.StatsCounter;

/**
 * Counts what happens in the cache of a stats accumulator: keys created, keys that got no counters (their window had
 * passed) and keys removed by the cache.
 */
public class StatAccumulatorMetric implements StatsCounter {

	private final LongAdder hitCount = new LongAdder();
	private final LongAdder missCount = new LongAdder();
	private final LongAdder loadSuccessCount = new LongAdder();
	private final LongAdder loadFailureCount = new LongAdder();
	private final LongAdder totalLoadTime = new LongAdder();
	private final LongAdder evictionCount = new LongAdder();
	private final LongAdder evictionWeight = new LongAdder();

	@Override
	public void recordHits(int count) {
		hitCount.add(count);
	}

	@Override
	public void recordMisses(int count) {
		missCount.add(count);
	}

	@Override
	public void recordLoadSuccess(long loadTime) {
		loadSuccessCount.increment();
		totalLoadTime.add(loadTime);
	}

	@Override
	public void recordLoadFailure(long loadTime) {
		loadFailureCount.increment();
		totalLoadTime.add(loadTime);
	}

	@Override
	public void recordEviction(int weight, RemovalCause cause) {
		evictionCount.increment();
		evictionWeight.add(weight);
	}

	@Override
	public CacheStats snapshot() {
		return CacheStats.of(hitCount.sum(), missCount.sum(), loadSuccessCount.sum(), loadFailureCount.sum(), totalLoadTime.sum(),
				evictionCount.sum(), evictionWeight.sum());
	}

	/**
	 * @return the number of keys created in the cache
	 */
	public long getTotalCacheCount() {
		return loadSuccessCount.sum();
	}

	/**
	 * @return the number of keys that got no counters
	 */
	public long getTotalLoadFailureCount() {
		return loadFailureCount.sum();
	}

	/**
	 * @return the number of keys removed by the cache
	 */
	public long getTotalRemovedCount() {
		return evictionCount.sum();
	}
}
