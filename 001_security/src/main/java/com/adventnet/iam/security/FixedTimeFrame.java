/*
 * Counts weighted requests against a throttle rule's threshold within one fixed window, keeping
 * the running total in a Redis key shared by every holder of that key. Each increment adds to a
 * local sub-window counter and to the cached total `accessCount`. The local batch is pushed to
 * Redis when its sub-window ends or its count reaches `countLimit`, and the value Redis returns
 * replaces the local total. As usage nears the threshold, the limit shrinks so that pushes come
 * more often. Redis calls are timed through a shared metrics timer.
 */
package com.adventnet.iam.security;

import com.zoho.security.cache.CacheConfiguration;
import com.zoho.security.cache.RedisCacheAPI;
import com.zoho.waf.agent.ratelimiter.server.TimeFrame;

import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.exceptions.JedisException;

public class FixedTimeFrame extends TimeFrame {

    public static final Logger LOGGER = Logger.getLogger(FixedTimeFrame.class.getName());
    private TimeFrame smallTimeFrame = null;
    /**
     * Number of local counts batched before a push to Redis; the constructor overwrites this
     * default.
     */
    private long countLimit = 1L; 
    /**
     * Stays true until the one-time halving of `countLimit` at the initial percentage, so that
     * halving happens at most once.
     */
    private boolean countLimitZero = true;
    private long threshold;
    private long duration;
    private long smallDuration;
    private int initialThresholdPercent;
    private int secondaryThresholdPercent;
    private String throttlesKey;
    private CacheConfiguration cacheConfiguration;
    
    public FixedTimeFrame(long intervalStartTime, long intervalEndTime, ThrottleRule throttleRule, 
                int initialThresholdPercent, int secondaryThresholdPercent, long redisCountLimit,long redisTimeInterval, String throttlesKey, CacheConfiguration cacheConfiguration)
    {
        // Seeds the parent's access count with the current Redis value, so a new frame starts from
        // counts already pushed by others.
        super(intervalStartTime, intervalEndTime, getThrottlesKeyCount(throttlesKey, cacheConfiguration));
        this.threshold = throttleRule.getThreshold();
        this.duration = throttleRule.getDuration();
        this.throttlesKey = throttlesKey;
        this.cacheConfiguration = cacheConfiguration;
        this.initialThresholdPercent = initialThresholdPercent;
        this.secondaryThresholdPercent = secondaryThresholdPercent;
        this.countLimit = redisCountLimit;
        this.smallDuration = redisTimeInterval;
    }
    
    public static int getThrottlesKeyCount( String throttlesKey, CacheConfiguration cacheConfiguration ) {
        // Adds zero to the key, which reads its current value; the value is cast to int.
        return DbCacheTimerMetrics.DB_CACHE_FIXED_TIMER.getTimer().record(() -> 
                (int) RedisCacheAPI.incrementAndGetValue(throttlesKey, 0L, cacheConfiguration) );
    }
    
    public void incrementAndGetValueFromCache() {
        try {
            DbCacheTimerMetrics.DB_CACHE_FIXED_TIMER.getTimer().record(() -> {
                // Redis adds the local batch and returns the new shared total, which takes in
                // other holders' increments too.
                accessCount = (int) RedisCacheAPI.incrementAndGetValue(throttlesKey, smallTimeFrame.getAccessCount(), cacheConfiguration);
            });
        } catch (JedisException e) {
            // The local batch is cleared before the exception is rethrown, so it is not sent
            // again.
            smallTimeFrame.setAccessCount(0);
            LOGGER.log(Level.INFO, "JedisException occured while incrementing accesscount in Redis Cache. Error-msg: {0}", new Object[]{e.getMessage()});
            throw e;
        }
    }
    
    @Override
    protected void setExpireTime(long currentAccessTimeInMillis) {
        // The expiry value passed is the time remaining from this access to the window end.
        long expireTimeInMillis = getEndTime() - currentAccessTimeInMillis;
        DbCacheTimerMetrics.DB_CACHE_FIXED_TIMER.getTimer().record(() -> {
            RedisCacheAPI.pexpireAt(throttlesKey, expireTimeInMillis, cacheConfiguration);
        });
    }
    
    @Override
    public void increment(long currentTimeInMillis, int throttleCreditScore) {
        // Local counts are batched in a small time frame and pushed to Redis when it ends or its count limit is reached
        if (smallTimeFrame != null && !smallTimeFrame.isTimeInRange(currentTimeInMillis)) {
            // The sub-window has passed, so its batch is flushed and it is dropped; a new aligned
            // sub-window is built below.
            this.incrementAndGetValueFromCache();
            LOGGER.log(Level.FINE, "Time interval for Redis cache update exceeded. Incremented value {0} in redis access count for key {1,e} at TimeStamp: {2}. Throttle Duration: {3}, Current window access count: {4}",
            new Object[] {smallTimeFrame.getAccessCount(), throttlesKey, currentTimeInMillis, duration, accessCount});
            smallTimeFrame = null;
        }
        if (smallTimeFrame == null) {
            long timeDiff = currentTimeInMillis - getStartTime();
            // Sub-windows are aligned to the frame start: for a start of 1000, `smallDuration` 200
            // and a time of 1450, the factor is 2, giving a sub-window of 1400 to 1600.
            long smallTimeFrameFactor = ( timeDiff / smallDuration ); 
            long smallTimeFrameStartTime = getStartTime() + ( smallTimeFrameFactor * smallDuration );
            smallTimeFrame = new TimeFrame(smallTimeFrameStartTime, smallTimeFrameStartTime + smallDuration, 0);
        }
        smallTimeFrame.incrementAndGetAccessCount(throttleCreditScore);
        accessCount+=throttleCreditScore;
        // For example, with an `accessCount` of 80 and a `threshold` of 100, `percent` is 80. With
        // an initial percentage of 50 and a secondary of 90, a limit of 10 is halved once to 5.
        // Above 90%, the limit becomes 1 and every count is pushed.
        long percent = ( accessCount * 100 ) / threshold;
        if (percent > secondaryThresholdPercent)
        {
            countLimit = 1L;
        }
        else if (countLimitZero && percent > initialThresholdPercent)
        {
            countLimit /= 2;
            countLimitZero = false;
        }
        if (smallTimeFrame.getAccessCount() >= countLimit) {
            this.incrementAndGetValueFromCache();
            LOGGER.log(Level.FINE, "Count limit for Redis cache update exceeded. Incremented value {0} in redis access count for key {1,e} at TimeStamp: {2}. Throttle Duration: {3}. Current window access count: {4}", 
            new Object[]{smallTimeFrame.getAccessCount(), throttlesKey, currentTimeInMillis, duration, accessCount});
            // Only the counter is reset; the sub-window is kept until its time runs out.
            smallTimeFrame.setAccessCount(0);
        } 
    }
}
