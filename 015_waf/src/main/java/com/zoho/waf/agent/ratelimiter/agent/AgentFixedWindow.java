/*
 * Counts requests in fixed buckets of duration ms, aligned to multiples of the duration, and
 * admits a request while the bucket count plus its credit score stays within threshold. On
 * violation, every request is refused until duration ms after the violating one. The next request
 * after that falls in a later bucket, and moveWindow then resets the count and the lock.
 */
package com.zoho.waf.agent.ratelimiter.agent;

import com.zoho.waf.agent.ratelimiter.FixedWindowRateLimitLockInfo;
import com.zoho.waf.agent.ratelimiter.TimedWindow;
import com.zoho.waf.agent.ratelimiter.server.TimeFrame;
import com.zoho.waf.api.protection.rateLimitRule.RateLimitRule;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class AgentFixedWindow extends TimedWindow {

    private final AtomicLong lockTill = new AtomicLong();
    /**
     * Start of the current bucket in ms; 0 before the first request.
     */
    private final AtomicLong currentWindow = new AtomicLong();
    private final AtomicInteger currentCount = new AtomicInteger();

    public AgentFixedWindow(int threshold, int duration) {
        super(threshold, duration);
    }

    public AgentFixedWindow(RateLimitRule rateLimitRule) {
        this(rateLimitRule.getThreshold(), rateLimitRule.getDuration());
    }

    @Override
    public boolean preRequest(int throttleCreditScore, long currentRequestArrivalTimeInMillis) {
        long time, newWindowStartTime;
        // Loops only when the lock CAS fails because another thread changed lockTill; the next
        // pass checks the lock again.
        while(true) {
            time = currentRequestArrivalTimeInMillis;
            if(lockTill.get() > time)
                return true;

            // Aligns to the bucket start: time 125000 with duration 60000 gives 120000.
            newWindowStartTime = time - (time % duration);
            if(currentWindow.get() != newWindowStartTime)
                moveWindow(newWindowStartTime);

            long currentLockTill = lockTill.get();
            if(currentCount.get() + throttleCreditScore > threshold) {
                // The CAS against the value read before the check lets one thread install the lock
                // from its own view; its lock info records the bucket and count it saw.
                if(lockTill.compareAndSet(currentLockTill, time + duration))
                    break;
            }
            else {
                currentCount.addAndGet(throttleCreditScore);
                return false;
            }
        }

        lock = new FixedWindowRateLimitLockInfo(time, threshold, duration, new TimeFrame(currentWindow.get(), currentWindow.get()+duration, currentCount.get()));
        return true;
    }

    /**
     * Checked again under the instance monitor, so only one thread resets the bucket start, lock
     * and count for a given new bucket.
     */
    private void moveWindow(long newWindowTime) {
        synchronized (this) {
            if(currentWindow.get() != newWindowTime) {
                currentWindow.set(newWindowTime);
                lockTill.set(0);
                currentCount.set(0);
            }
        }
    }
}
