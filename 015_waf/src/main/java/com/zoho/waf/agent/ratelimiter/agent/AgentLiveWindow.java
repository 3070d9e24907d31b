/*
 * Counts credits currently in flight: preRequest reserves the request's credit score and
 * postRequest releases it, so the count tracks outstanding work rather than time. There is no
 * duration or lock period. A request is refused while the in-flight credits plus its own score
 * exceed threshold.
 */
package com.zoho.waf.agent.ratelimiter.agent;

import com.zoho.waf.agent.ratelimiter.LiveWindowRateLimitLockInfo;
import com.zoho.waf.agent.ratelimiter.Window;
import com.zoho.waf.api.protection.rateLimitRule.RateLimitRule;

import java.util.concurrent.atomic.AtomicInteger;

public class AgentLiveWindow extends Window {

    private final AtomicInteger count = new AtomicInteger();

    public AgentLiveWindow(int threshold) {
        super(threshold);
    }

    public AgentLiveWindow(RateLimitRule rateLimitRule) {
        this(rateLimitRule.getThreshold());
    }

    @Override
    public boolean preRequest(int throttleCreditScore, long currentRequestArrivalTimeInMillis) {
        int currentCount;
        // CAS loop, retried when another thread changes the count between the read and the swap.
        while(true) {
            currentCount = count.get();
            if (currentCount + throttleCreditScore > threshold) {
                lock = new LiveWindowRateLimitLockInfo(currentRequestArrivalTimeInMillis, threshold, currentCount + throttleCreditScore);
                // With threshold 5, count 5 and score 1, the count rises to 6 and drops back to 5
                // at that request's postRequest.
                count.addAndGet(throttleCreditScore); // the transaction's postRequest takes the rejected access off too
                return true;
            }
            if (count.compareAndSet(currentCount, currentCount + throttleCreditScore))
                return false;
        }
    }

    @Override
    public void postRequest(int throttleCreditScore) {
        count.addAndGet(-throttleCreditScore);
    }
}
