package com.adventnet.iam.security;

import com.zoho.security.cache.CacheConfiguration;

import java.util.LinkedHashMap;
import java.util.Map;

/** The accesses of one throttled key, counted in the cache shared by the servers (Redis). */
public abstract class DbCacheAccessInfo {

	protected final String throttlesKey;
	protected final ThrottlesRule throttlesRule;
	protected final CacheConfiguration cacheConfiguration;
	protected final Map<Long, Integer> throttleDurationVsAccessCount = new LinkedHashMap<>();
	protected int throttleCreditScore = 1;
	protected AccessInfoLock lock;

	protected DbCacheAccessInfo(String throttlesKey, ThrottlesRule throttlesRule, CacheConfiguration cacheConfiguration) {
		this.throttlesKey = throttlesKey;
		this.throttlesRule = throttlesRule;
		this.cacheConfiguration = cacheConfiguration;
	}

	protected String constructThrottleUniqueKey(ThrottleRule throttleRule) {
		return constructThrottleUniqueKey(throttleRule.getDuration());
	}

	protected String constructThrottleUniqueKey(long throttleDuration) {
		return throttlesKey + "_" + throttleDuration;
	}

	protected abstract Map<String, String> fetchInfoFromRedis(long currentAccessTimeInMillis, boolean validateAndLock);

	public abstract AccessInfoLock tryLock(long currentAccessTimeInMillis, int throttleCreditScore);

	public abstract void unLock();

	protected abstract void setLockInfo(Map<String, String> info, boolean isLockedNow);

	public abstract int getAccessCount(long throttleDuration);

	public abstract AccessInfoLock getLock();

	protected abstract boolean isLockPeriodExpired(long currentAccessTime, AccessInfoLock lock);

	protected abstract boolean isLocked();
}
