/*
 * Keeps data sources in a HashMap whose get, put and remove run under a fair read-write lock, and
 * caches the key that sorts first under a caller's comparator. Put and remove clear the sorted
 * flag, so the next sort recomputes that key.
 */
package com.zoho.database.jdbc;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 
 * Lock-guarded map of data sources by name, keeping the first key in sort order
 *
 */
public class ZDataSourcesMap extends HashMap<String, ZDataSource> {
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
	private final AtomicBoolean isSorting = new AtomicBoolean(false);
	/**
	 * Cleared by every put and remove, so a later sort recomputes first.
	 */
	private boolean dataSourceSorted = false;
	private String first;

	@Override
	public ZDataSource get(Object o) {
		lock.readLock().lock();
		ZDataSource value = super.get(o);
		lock.readLock().unlock();
		return value;
	}

	@Override
	public ZDataSource remove(Object o) {
		lock.writeLock().lock();
		ZDataSource value = super.remove(o);
		dataSourceSorted = false;
		lock.writeLock().unlock();
		return value;
	}

	@Override
	public ZDataSource put(String key, ZDataSource ds) {
		lock.writeLock().lock();
		ZDataSource value = super.put(key, ds);
		dataSourceSorted = false;
		lock.writeLock().unlock();
		return value;
	}

	/**
	 * The read lock keeps writers out while keys are copied and sorted; if already sorted, nothing
	 * is recomputed. Keys {"b","a"} in natural order give first "a"; an empty map gives null.
	 */
	public synchronized void sort(Comparator<String> comparator) {
		lock.readLock().lock();

		if (isSorting.compareAndSet(false, true)) {

			if (!dataSourceSorted) {
				ArrayList<String> keys = new ArrayList<>(keySet());
				keys.sort(comparator);
				first = keys.isEmpty() ? null : keys.get(0);
				dataSourceSorted = true;
			}

			isSorting.set(false);
		}

		lock.readLock().unlock();
	}

	public String sortAndGetLeastPriorityDataSource(Comparator<String> comparator) {
		// The read lock is reentrant, so sort can take it again while it is held here.
		lock.readLock().lock();
		sort(comparator);
		lock.readLock().unlock();
		return first;
	}
}
