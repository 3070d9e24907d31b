/*
 * Enforces a fixed-window limit for one key using the first rule in the protection rule's map,
 * counting in memory and pushing counts to a Redis counter in batches. preRequest loops: it
 * reports locked while lockTill is in the future, and it rolls the window when the clock enters a
 * new duration-aligned window. It then flushes pending credits to Redis and either admits the
 * request by adding its credit or sets a lock until time + duration. currentSmallCount holds
 * credits not yet sent to Redis; each flush adds them to the Redis key and replaces currentCount
 * with the total that Redis returns.
 */
package com.zoho.waf.agent.ratelimiter.server;

import com.zoho.waf.agent.ratelimiter.FixedWindowRateLimitLockInfo;
import com.zoho.waf.api.protection.RateLimitProtectionRule;
import com.zoho.waf.api.protection.rateLimitRule.RateLimitRule;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public class ServerFixedWindow extends ServerScopeWindow {

    public static final Logger LOGGER = Logger.getLogger(ServerFixedWindow.class.getName());
    /**
     * Epoch millis until which every request is rejected; 0 means unlocked, and each window move
     * resets it.
     */
    private final AtomicLong lockTill = new AtomicLong();
    private final AtomicLong currentWindow = new AtomicLong();
    private final AtomicLong currentSmallWindow = new AtomicLong();
    private final AtomicInteger currentCount = new AtomicInteger();
    private final AtomicInteger currentSmallCount = new AtomicInteger();
    private final AtomicLong endTime = new AtomicLong();
    /**
     * More than redisCountFactor pending credits trigger a flush. redisTimeFactor places the
     * small-window mark at window start + duration / redisTimeFactor.
     */
    private int redisCountFactor = 1;
    private int redisTimeFactor = 10;

    public ServerFixedWindow(String requestRateLimitKey, RateLimitProtectionRule rateLimitProtectionRule) throws Exception {
        super(requestRateLimitKey,rateLimitProtectionRule);
    }

    private void incrementAndGetValueFromCache(long currentAccessTimeInMillis) throws Exception{
        // getAndSet(0) hands the pending credits to Redis and clears them in one step, so each
        // credit is sent at most once.
        currentCount.set((int)(RedisCacheAPI.incrementAndGetValue(requestWindowKey, currentSmallCount.getAndSet(0))));
    }

    private void setExpireTime(long currentAccessTimeInMillis) throws Exception{
        long expireTimeInMillis = endTime.get() - currentAccessTimeInMillis;
        RedisCacheAPI.setExpireTime(requestWindowKey, expireTimeInMillis);
    }

    @Override
    public boolean preRequest(int throttleCreditScore, long currentAccessTimeInMillis) throws Exception {
        Iterator<? extends RateLimitRule> iterator = rateLimitProtectionRule.getRateLimitRuleMap().values().iterator();
        if(iterator.hasNext()) {
            RateLimitRule rateLimitRule = iterator.next();
            int threshold = rateLimitRule.getThreshold();
            int duration = rateLimitRule.getDuration();
            while (true) {
                long time = System.currentTimeMillis();
                //lock info retrieval
                if (lockTill.get() > time) {
                    return true;
                }
                //check and relax if any of the windows grew old
                long timeToWindow = time - (time % duration);
                // Windows start at multiples of duration in epoch millis: with duration 60000 and
                // time 125000, timeToWindow is 120000.
                if (currentWindow.get() != timeToWindow) {
                    moveWindow(timeToWindow,duration,currentAccessTimeInMillis);
                }
                // With duration 60000 the mark is 120000 + 60000 / 10 = 126000.
                long timeToSmallWindow = timeToWindow + (duration / redisTimeFactor);
                if (currentSmallWindow.get() != timeToSmallWindow) {
                    moveSmallWindow(timeToSmallWindow,time);
                }
                //current status retrieval
                long currentLockTill = lockTill.get();

                //condition check and updation
                if(currentSmallCount.get() > redisCountFactor){
                    // Flushes once more than redisCountFactor credits are pending, so the
                    // threshold check below works on a recent Redis total.
                    incrementAndGetValueFromCache(currentAccessTimeInMillis);
                }
                // Admits when the total plus this credit fits: with threshold 100 and count 98, a
                // credit of 2 is admitted and a credit of 3 leads to a lock.
                if(currentCount.get() + throttleCreditScore <= threshold){
                    currentCount.addAndGet(throttleCreditScore);
                    currentSmallCount.addAndGet(throttleCreditScore);
                    return false;
                }
                // Only the thread whose compareAndSet succeeds builds the lock info. A thread
                // whose compareAndSet fails goes round the loop again with fresh state.
                if(lockTill.compareAndSet(currentLockTill, time + duration)) {
                    lock = new FixedWindowRateLimitLockInfo(currentAccessTimeInMillis, threshold, duration, new TimeFrame(currentWindow.get(),endTime.get(),currentCount.get()));
                    return true;
                }
            }
        }
        // Reached only when the rule map is empty, so no limit applies.
        return false;
    }

    /**
     * Flushes pending credits under the monitor and then records the new small-window mark.
     */
    private void moveSmallWindow(long timeToSmallWindow,long currentAccessTimeInMillis)throws Exception{
        synchronized (this){
            incrementAndGetValueFromCache(currentAccessTimeInMillis);
            currentSmallWindow.set(timeToSmallWindow);
        }
    }

    /**
     * Re-checks under the monitor so that only the first thread to see a new window resets the
     * lock and count, flushes pending credits and sets the Redis key to expire at the window end.
     */
    private void moveWindow(long newWindowTime,long duration,long currentAccessTimeInMillis)throws Exception{
        synchronized (this){
            if(currentWindow.get() != newWindowTime) {
                currentWindow.set(newWindowTime);
                endTime.set(newWindowTime + duration);
                lockTill.set(0);
                currentCount.set(0);
                incrementAndGetValueFromCache(currentAccessTimeInMillis);
                setExpireTime(currentAccessTimeInMillis);
            }
        }
    }

    @Override
    protected Map<String, String> fetchInfoFromRedis(boolean validateAndLock, int rateLimitCreditScore, long currentAccessTimeInMillis) {
        // Returns null; preRequest is overridden here and does not call it.
        return null;
    }

    @Override
    protected void setLockInfo(Map<String, String> info, boolean isLockedNow) {

    }

}
