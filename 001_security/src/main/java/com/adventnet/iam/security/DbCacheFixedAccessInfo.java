/*
 * Tracks throttling for one throttles key with fixed time windows, one per throttle rule, and
 * locks access once a rule's count passes its threshold. tryLock is the entry point. It first
 * drops a lock whose window has passed. It then walks the rules in map order, rolls each rule's
 * FixedTimeFrame to the current window, adds the credit score and records the count by duration.
 * The frame array, the unique-key list and the rule map are matched by position, so all three rely
 * on the rule map giving the same iteration order each time. Each frame gets a Redis key built
 * from the rule's unique key and the window start, and getAccessCount reads that same key format.
 */
package com.adventnet.iam.security;

import com.zoho.security.cache.CacheConfiguration;
import com.zoho.security.cache.RedisCacheAPI;
import com.zoho.waf.agent.ratelimiter.server.TimeFrame;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DbCacheFixedAccessInfo extends DbCacheAccessInfo {

	public static final LRUCacheMap<String, DbCacheFixedAccessInfo> ACCESSINFO_CACHE = new LRUCacheMap<>(1_000_000, 100_000, 1, TimeUnit.HOURS);

	/**
	 * One frame per throttle rule, indexed in rule map order; slots start null and getTimeFrame
	 * fills them on first use.
	 */
	protected final FixedTimeFrame	                                  throttleTimeFrameArray[];

	protected final int                                               weight;

	/**
	 * This factor and redisTimeFactor are divisors that createTimeFrame uses to derive the Redis
	 * count limit and time interval when those fields are left at -1.
	 */
	protected int                                                     redisCountFactor               = 10;

	protected int                                                     redisTimeFactor                = 10;

	/**
	 * -1 means derive the limit from each rule's threshold; any other value applies to every rule.
	 */
	protected long                                                    redisCountLimit                = -1;

	protected long                                                    redisTimeIntervalInMillis      = -1;

	protected int                                                     initialThresholdPercent        = 50;

	protected int                                                     secondaryThresholdPercent      = 80;

	/**
	 * Latest window end seen across all frames; it stays -1 until tryLock first runs, and
	 * isExpired treats -1 as never expired.
	 */
	protected long                                                    expireUnixTimeInMillis         = -1;

	protected List<String>                                            throttleUniquekeyList          = null;
	
	protected String key;

	DbCacheFixedAccessInfo (String throttlesKey, ThrottlesRule throttlesRule, CacheConfiguration cacheConfiguration) {
		super(throttlesKey, throttlesRule, cacheConfiguration);
		this.throttleTimeFrameArray = new FixedTimeFrame[this.throttlesRule.getThrottleRuleMap().size()];

		// Weight grows with the rule count, e.g. three rules give 12 + 32 * 3 = 108.
		int weight = 12;
		weight += 32 * this.throttleTimeFrameArray.length;
		this.weight = weight;
		
		// Built once in rule map order, so position i holds the unique key for the rule whose
		// frame sits at array slot i.
		this.throttleUniquekeyList = constrcutAndGetKeys();
		this.key = throttlesRule.getKey();
	}

	@Override
	protected Map<String, String> fetchInfoFromRedis (long currentAccessTimeInMillis, boolean validateAndLock) {
		return null;
	}

	@Override
	public synchronized AccessInfoLock tryLock (long currentAccessTimeInMillis, int throttleCreditScore) {
		// Stored before evaluation because the frame increments in lockAccessWhenViolatesThreshold
		// and updateAccess read this field.
		this.throttleCreditScore = throttleCreditScore;
		// An active lock is returned unchanged, and this access is not counted.
		if (isLocked()) {
			boolean isLockedReleasedNow = isLockReleasedNow(currentAccessTimeInMillis);
			if (!isLockedReleasedNow) {
				return this.lock;
			}
			// lock period is over, clear it before evaluating the current access
			unLock();
		}
		AccessInfoLock lock = lockAccessWhenViolatesThreshold(currentAccessTimeInMillis);
		this.lock = lock;
		// Runs after evaluation, when every frame slot has been filled, so no slot is null here.
		setAccessInfoExpireTime(currentAccessTimeInMillis);
		return lock;
	}

	@Override
	public void unLock () {
		this.lock = null;
	}

	@Override
	protected void setLockInfo(Map<String, String> info, boolean isLockedNow) {
		return;
	}

	/**
	 * Reads the current window's count from Redis using the wall clock, not an access time. It
	 * returns 0 while a lock is held or when Redis has no valid value.
	 */
	@Override
	public int getAccessCount (long throttleDuration) {
		AccessInfoLock lock = getLock();
		if (lock == null) {
			Calendar currentCalendar = Calendar.getInstance();
			currentCalendar.setTimeInMillis(System.currentTimeMillis());
			String throttleRedisKey = getThrottleRedisKey(throttleDuration, currentCalendar, constructThrottleUniqueKey(throttleDuration));
			String accessCountData = RedisCacheAPI.<String>getData(throttleRedisKey, cacheConfiguration);
			if (SecurityUtil.isValid(accessCountData)) {
				int accessCount = Integer.valueOf(accessCountData);
				return accessCount;
			}
		}
		return 0;
	}

	@Override
	public AccessInfoLock getLock () {
		return this.lock;
	}

	private List<String> constrcutAndGetKeys() {
		List<String> keys = new ArrayList<>();
		for(ThrottleRule throttleRule: throttlesRule.getThrottleRuleMap().values()) {
			keys.add(constructThrottleUniqueKey(throttleRule));
		}
		return keys;
	}

	/**
	 * The lock must be a FixedWindowAccessInfoLock. It counts as expired once the time falls
	 * outside the window that was exceeded, so a lock lasts until that window ends.
	 */
	@Override
	protected boolean isLockPeriodExpired (long currentAccessTimeInSec, AccessInfoLock lock) {
		boolean lockPeriodExpired = !((FixedWindowAccessInfoLock) lock).getViolatedTimeFrame().isTimeInRange(currentAccessTimeInSec);
		return lockPeriodExpired;
	}

	protected boolean isLockReleasedNow(long currentAccessTimeInMillis) {
		boolean isLockPeriodExpired = isLockPeriodExpired(currentAccessTimeInMillis, this.lock);
		if (!isLockPeriodExpired) {
			return false;
		}
		return true;
	}

	@Override
	protected boolean isLocked () {
		return this.lock != null;
	}

	private AccessInfoLock lock (ThrottleRule violatedThrottle, long violatedTimeInSec, TimeFrame violatedTimeFrame) {
		return new FixedWindowAccessInfoLock(throttlesRule, violatedThrottle, violatedTimeInSec, violatedTimeFrame);
	}

	protected AccessInfoLock lockAccessWhenViolatesThreshold (long currentAccessTimeInMillis) {
		AccessInfoLock lock = null;

		Calendar currentCalendar = Calendar.getInstance();
		currentCalendar.setTimeInMillis(currentAccessTimeInMillis);

		// Starts at -1 so the first increment gives index 0, which keeps the index in step with
		// the key list and the frame array.
		int throttleRuleIndex = -1;
		for (ThrottleRule throttleRule : throttlesRule.getThrottleRuleMap().values()) {
			throttleRuleIndex++;
			String throttleUniqueKey = this.throttleUniquekeyList.get(throttleRuleIndex);
			FixedTimeFrame throttleTimeFrame = getTimeFrame(throttleRule, throttleUniqueKey, throttleRuleIndex, currentCalendar);
			if (!isLocked()) {
				throttleTimeFrame.increment(currentAccessTimeInMillis, this.throttleCreditScore);
				// Strictly greater: with threshold 100, a count of 100 passes and 101 locks. If
				// several rules exceed their thresholds, the lock for the last one in map order is
				// returned.
				if (throttleTimeFrame.getAccessCount() > throttleRule.getThreshold()) {
					lock = lock(throttleRule, currentAccessTimeInMillis, new TimeFrame(throttleTimeFrame.getStartTime(), throttleTimeFrame.getEndTime(),
					throttleTimeFrame.getAccessCount()));
				}
			} 
			// Recorded for every rule and keyed by duration, so a later rule with the same
			// duration overwrites an earlier one's count.
			throttleDurationVsAccessCount.put(throttleRule.getDuration(), throttleTimeFrame.getAccessCount());
		}
		return lock;
	}

	private FixedTimeFrame getTimeFrame (ThrottleRule throttleRule, String throttleUniqueKey, int throttleRuleIndex, Calendar currentCalendar) {
		FixedTimeFrame throttleTimeFrame = this.throttleTimeFrameArray[throttleRuleIndex];
		// A fresh frame replaces the old one once the time leaves its window, which resets the
		// count for the new window.
		if (throttleTimeFrame == null || !throttleTimeFrame.isTimeInRange(currentCalendar.getTimeInMillis())) {
			this.throttleTimeFrameArray[throttleRuleIndex] = throttleTimeFrame = createTimeFrame(throttleRule, currentCalendar,
			throttleUniqueKey);
		}
		return throttleTimeFrame;
	}
	
	private String getThrottleRedisKey(long duration, Calendar currentCalendar, String throttleUniqueKey) {
		long currentAccessTimeInMillis = currentCalendar.getTimeInMillis();
		// Aligns to the window start, e.g. time 125000 with duration 60000 gives 125000 - 5000 =
		// 120000.
		long windowStartTimeInMillis = currentAccessTimeInMillis - (currentAccessTimeInMillis % duration);
		String redisThrottleKey = throttleUniqueKey + "_" + windowStartTimeInMillis;
		return redisThrottleKey;
	}

	protected FixedTimeFrame createTimeFrame (ThrottleRule throttleRule, Calendar currentCalendar, String throttleUniqueKey) {
		long currentAccessTimeInMillis = currentCalendar.getTimeInMillis();
		long windowStartTimeInMillis = currentAccessTimeInMillis - (currentAccessTimeInMillis % throttleRule.getDuration());
		long redisTimeIntervalInMillis = this.redisTimeIntervalInMillis;
		// Derived per rule, e.g. duration 60000 with factor 10 gives a 6000 ms interval.
		if (redisTimeIntervalInMillis == -1) {
			redisTimeIntervalInMillis = throttleRule.getDuration() / this.redisTimeFactor;
		}
		long redisCountLimit = this.redisCountLimit;
		if (redisCountLimit == -1) {
			// Integer division: threshold 100 with factor 10 gives 10, but any threshold below 10
			// gives 0.
			redisCountLimit = throttleRule.getThreshold() / this.redisCountFactor;
		}
		String redisThrottleKey = throttleUniqueKey + "_" + windowStartTimeInMillis;
		FixedTimeFrame timeFrame = new FixedTimeFrame(windowStartTimeInMillis, windowStartTimeInMillis + throttleRule.getDuration(),
			throttleRule, this.initialThresholdPercent, this.secondaryThresholdPercent, redisCountLimit,
			redisTimeIntervalInMillis, redisThrottleKey, this.cacheConfiguration);
		timeFrame.setExpireTime(currentAccessTimeInMillis);
		return timeFrame;
	}

	protected void updateAccess (long currentAccessTimeInMillis) {
		int throttleTimeFrameIndex = 0;
		// Assumes the map iterates durations in the same order as the frame array and that every
		// slot is already filled by an earlier tryLock.
		for (Map.Entry<Long, Integer> entry : this.throttleDurationVsAccessCount.entrySet()) {
			int accessCount = this.throttleTimeFrameArray[throttleTimeFrameIndex++].incrementAndGetAccessCount(this.throttleCreditScore);
			this.throttleDurationVsAccessCount.put(entry.getKey(), accessCount);
		}
	}

	protected void setAccessInfoExpireTime (long currentAccessTimeInMillis) {
		for(int i = 0; i < throttlesRule.getThrottleRuleMap().size(); i++) {
			long expireTime = this.throttleTimeFrameArray[i].getEndTime();
			// Only ever moves later, so the expiry is the furthest end among all the frames
			// created so far.
			if(expireTime > this.expireUnixTimeInMillis) {
				this.expireUnixTimeInMillis = expireTime;
			}
		}
	}

	public boolean isExpired (long accessTimeInSec) {
		if (this.expireUnixTimeInMillis != -1 && accessTimeInSec > this.expireUnixTimeInMillis) {
			return true;
		}
		return false;
	}

	public long getWeight () {
		return this.weight;
	}
	
	/**
	 * Passing -1 for the interval or the limit makes createTimeFrame derive it from each rule. The
	 * new values only affect frames created after this call.
	 */
	protected void setRedisTimeAndCountValues(long timeInterval, long countLimit, int timeFactor, int countFactor) {
		this.redisTimeIntervalInMillis = timeInterval;
		this.redisCountLimit = countLimit;
		this.redisTimeFactor = timeFactor;
		this.redisCountFactor = countFactor;
	}
	
	protected void setRedisUpdateThresholdPercent(int initialPercent, int secondaryPercent) {
		this.initialThresholdPercent = initialPercent;
		this.secondaryThresholdPercent = secondaryPercent;
	}
}
