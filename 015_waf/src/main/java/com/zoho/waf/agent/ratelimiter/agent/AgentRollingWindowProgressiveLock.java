/*
 * Rolling window whose lock grows with repeated violations inside a watch period after a lock. A
 * request that arrives after a lock has ended but within watchDuration of that lock's start raises
 * violationCount by one. The same request's clearState then resets lockTime to -1, so the count
 * rises at most once per lock. Once the count reaches violationLimit, the lock becomes time +
 * lockFactor × lockPeriod × (violationCount − violationLimit). A request past the watch period
 * resets the count.
 */
package com.zoho.waf.agent.ratelimiter.agent;

import com.zoho.waf.api.protection.rateLimitRule.RollingWindowRateLimitRule;

public class AgentRollingWindowProgressiveLock extends AgentRollingWindow {

    private final int watchDuration;
    private final int violationLimit;
    private final int lockFactor;
    private int violationCount = 0;

    public AgentRollingWindowProgressiveLock(int threshold, int duration, int lockPeriod, int watchDuration, int violationLimit, int lockFactor) {
        super(threshold, duration, lockPeriod);
        this.watchDuration = watchDuration;
        this.violationLimit = violationLimit;
        this.lockFactor = lockFactor;
    }

    public AgentRollingWindowProgressiveLock(RollingWindowRateLimitRule rateLimitRule) {
        this(rateLimitRule.getThreshold(), rateLimitRule.getDuration(), rateLimitRule.getLockPeriod(),
                rateLimitRule.getWatchTime(), rateLimitRule.getViolationLimit(), rateLimitRule.getLockFactor());
    }

    @Override
    protected boolean preViolationCheck(long time) {
        // Within the watch period after a lock, repeated violations extend the lock progressively
        if(lockTime != -1 && lockTime + watchDuration > time) {
            if(super.preViolationCheck(time))
                return true;
            ++violationCount;
            if(violationCount >= violationLimit){
                // With limit 2, factor 2 and lockPeriod 1000, the third counted violation locks
                // for 2·1000·1 = 2000 ms; at exactly the limit the product is 0, so no extra lock
                // results.
                lockTill = time + (lockFactor * lockPeriod * (violationCount - violationLimit));
                lockTime = time;
            }
        }
        else if(lockTime != -1)
            violationCount = 0;
        return false;
    }

    @Override
    protected void violationAction(long time) {
        lockTime = time;
        // A longer progressive lock is kept: lockTill is only moved when it already lies before
        // this violation.
        if(lockTime > lockTill)
            lockTill = lockTime + lockPeriod;
        accessTimes.clear();
        size.set(0);
    }

    @Override
    protected void clearState() {
        super.clearState();
    }
}
