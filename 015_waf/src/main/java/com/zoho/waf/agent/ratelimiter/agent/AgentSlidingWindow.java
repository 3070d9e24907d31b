/*
 * Approximates a sliding window with a ring of sub-window counters. The duration is split into
 * windowParts slices; each slot holds one slice's count and start time, and totalCount sums the
 * slots still inside the duration. A request's estimate is totalCount minus the share of the
 * oldest slot's count matching how far the current slice has run. The request is admitted while
 * that estimate plus its score stays within threshold; otherwise the window locks for duration ms.
 * moveWindow moves head to a new slice, evicts expired slots from tail, and clears the new head
 * slot.
 */
package com.zoho.waf.agent.ratelimiter.agent;

import com.zoho.waf.agent.ratelimiter.SlidingWindowRateLimitLockInfo;
import com.zoho.waf.agent.ratelimiter.TimedWindow;
import com.zoho.waf.agent.ratelimiter.server.TimeFrame;
import com.zoho.waf.api.protection.rateLimitRule.RateLimitRule;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;

public class AgentSlidingWindow extends TimedWindow {

    private final AtomicIntegerArray windowCounts;
    private final long[] windowTimes;
    private final int windowDuration;
    private int windowParts = 3;
    private volatile int head = -1, tail = -1;
    private AtomicLong lockTill = new AtomicLong();
    private AtomicInteger totalCount = new AtomicInteger();

    public AgentSlidingWindow(int threshold, int duration) {
        super(threshold, duration);
        // Split the duration into between 3 and 10 sub-windows depending on its length
        windowParts = Math.max(duration > 3600000 ? 10 : Math.min((duration+1800000)/600000, 10), 3);
        windowDuration = duration/windowParts;
        // One slot more than windowParts; start times begin at Long.MAX_VALUE, which marks a slot
        // as unused.
        windowCounts = new AtomicIntegerArray(windowParts+1);
        windowTimes = new long[windowParts+1];
        Arrays.fill(windowTimes, Long.MAX_VALUE);
    }

    public AgentSlidingWindow(RateLimitRule rateLimitRule) {
        this(rateLimitRule.getThreshold(), rateLimitRule.getDuration());
    }

    @Override
    public boolean preRequest(int throttleCreditScore, long currentRequestArrivalTimeInMillis) {
        long time;
        while(true) {
            time = currentRequestArrivalTimeInMillis;
            if(lockTill.get() > time)
                return true;

            long currentLockTill = lockTill.get();

            long excessWindowTime = time % windowDuration;
            long newWindowTime = time - excessWindowTime;
            // While head is -1, slot 0's MAX_VALUE start forces the first move.
            if(newWindowTime != windowTimes[head == -1 ? 0 : head])
                moveWindow(newWindowTime);
            int prevWindowCount = 0;
            float percentageExcess = (float)excessWindowTime/windowDuration;

            if(tail > -1) {
                // This equals count × fraction: a tail count of 10 with 30000 ms elapsed of a
                // 60000 ms slice gives 10 − 5 = 5 to subtract.
                prevWindowCount = (int) (windowCounts.get(tail) - (windowCounts.get(tail) * (1 - percentageExcess)));
            }

            int fractionalTotalCount = totalCount.get() - prevWindowCount;
            if(fractionalTotalCount + throttleCreditScore > threshold) {
                // Only the thread whose CAS succeeds reports the violation; a losing thread loops
                // and is refused by the new lock if it covers its time.
                if(lockTill.compareAndSet(currentLockTill, time + duration)) {
                    lock = new SlidingWindowRateLimitLockInfo(time, threshold, duration, new TimeFrame(newWindowTime, newWindowTime+duration, fractionalTotalCount), prevWindowCount);
                    return true;
                }
            }
            else
                break;
        }
        // Credits go to the current slice and to the running total.
        windowCounts.addAndGet(head, throttleCreditScore);
        totalCount.addAndGet(throttleCreditScore);
        return false;
    }

    private void moveWindow(long newWindowTime) {
        synchronized(this) {
            if(newWindowTime == windowTimes[head == -1 ? 0 : head])
                return;
            // tail stays -1 until head first reaches index windowParts, that is until the ring has
            // been filled once; after that tail marks the oldest slot still counted.
            head = (head + 1) % windowCounts.length();
            if(head == windowParts && tail == -1) {
                tail++;
            }

            long firstWindowTime = newWindowTime - duration;
            int visited = 0;
            // Evicts slots starting before newWindowTime − duration and removes their counts from
            // the total; visited limits the walk to one pass over the ring.
            while (tail > -1 && visited++ < windowCounts.length() && windowTimes[tail] < firstWindowTime) {
                totalCount.addAndGet(-windowCounts.getAndSet(tail, 0));
                tail = (tail + 1) % windowCounts.length();
            }
            // If eviction has caught up with head, tail steps past it, because head is about to be
            // reused for the new slice.
            if (tail == head)
                tail = (tail + 1) % windowCounts.length();
            windowCounts.set(head, 0);
            windowTimes[head] = newWindowTime;
        }
    }
}
