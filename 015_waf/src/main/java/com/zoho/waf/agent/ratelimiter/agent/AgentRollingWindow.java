/*
 * Plain rolling window: a violation locks it for lockPeriod ms from the violating request and
 * empties the history, and every request inside the lock is refused.
 */
package com.zoho.waf.agent.ratelimiter.agent;

import com.zoho.waf.api.protection.rateLimitRule.RollingWindowRateLimitRule;

public class AgentRollingWindow extends AbstractAgentRollingWindow {

    /**
     * Time of the last violation, -1 when there is none; clearState resets it on the first request
     * past the lock. The progressive subclass reads it.
     */
    protected long lockTime = -1;

    public AgentRollingWindow(int threshold, int duration, int lockPeriod) {
        super(threshold, duration, lockPeriod);
    }

    public AgentRollingWindow(RollingWindowRateLimitRule rateLimitRule) {
        this(rateLimitRule.getThreshold(), rateLimitRule.getDuration(), rateLimitRule.getLockPeriod());
    }

    @Override
    protected boolean preViolationCheck(long time) {
        return lockTill > time;
    }

    @Override
    protected void violationAction(long time) {
        lockTime = time;
        lockTill = lockTime + lockPeriod;
        accessTimes.clear();
        size.set(0);
    }

    @Override
    protected void clearState() {
        lockTime = -1;
    }
}
