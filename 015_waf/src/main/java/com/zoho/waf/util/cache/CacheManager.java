package com.zoho.waf.util.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.github.benmanes.caffeine.cache.stats.StatsCounter;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.binder.cache.CaffeineCacheMetrics;

/**
 * Creates the in-memory (Caffeine) caches of the agent, with their statistics bound to Micrometer under the cache name.
 */
public class CacheManager {

	public static <K, V> Cache<K, V> createCache(String name) {
		Cache<K, V> cache = Caffeine.newBuilder().recordStats().build();
		CaffeineCacheMetrics.monitor(Metrics.globalRegistry, cache, name);
		return cache;
	}

	/**
	 * @param statsCounter records the cache statistics
	 * @param loader creates the value of a key on its first get
	 * @param tags key / value pairs tagging the cache metrics
	 */
	public static <K, V> LoadingCache<K, V> createCacheWithRecordStats(String name, StatsCounter statsCounter, CacheLoader<K, V> loader, String... tags) {
		LoadingCache<K, V> cache = Caffeine.newBuilder().recordStats(() -> statsCounter).build(loader);
		CaffeineCacheMetrics.monitor(Metrics.globalRegistry, cache, name, tags);
		return cache;
	}
}
