package com.adventnet.iam.security;

import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** A map that keeps at most maxSize entries, dropping the least recently used, and each entry only while it is used. */
public class LRUCacheMap<K, V> extends AbstractMap<K, V> {

	private final Map<K, V> map;

	public LRUCacheMap(int maxSize, int initialCapacity, long expireAfterAccess, TimeUnit unit) {
		this.map = Caffeine.newBuilder().maximumSize(maxSize).initialCapacity(initialCapacity).expireAfterAccess(expireAfterAccess, unit).<K, V>build().asMap();
	}

	@Override
	public V get(Object key) {
		return map.get(key);
	}

	@Override
	public V put(K key, V value) {
		return map.put(key, value);
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		return map.entrySet();
	}
}
