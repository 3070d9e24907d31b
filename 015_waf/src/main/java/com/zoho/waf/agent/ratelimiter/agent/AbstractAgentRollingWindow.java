/*
 * Base for agent rolling windows. It keeps the arrival time of each admitted credit in a queue and
 * a matching count. preRequest first asks the subclass whether the caller is already blocked, then
 * runs the subclass reset left pending by a previous violation, evicts times older than the
 * duration, and either records the request or reports a violation. Subclasses set the blocking
 * rule, the action taken on violation and the state to reset, through the three abstract hooks.
 */
package com.zoho.waf.agent.ratelimiter.agent;

import com.zoho.waf.agent.ratelimiter.RollingWindowRateLimitLockInfo;
import com.zoho.waf.agent.ratelimiter.TimedWindow;
import com.zoho.waf.agent.ratelimiter.server.TimeFrame;
import com.zoho.waf.api.captcha.Captcha;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractAgentRollingWindow extends TimedWindow {

    /**
     * One entry per credit unit, so a request with score 3 adds three copies of its time; size
     * mirrors the queue length so the check need not walk the queue.
     */
    protected final ConcurrentLinkedQueue<Long> accessTimes = new ConcurrentLinkedQueue<>();
    protected final AtomicInteger size = new AtomicInteger();
    protected final int lockPeriod;
    /**
     * Set by subclasses on violation; 0 until the first lock.
     */
    protected volatile long lockTill = 0;
    /**
     * Set after a violation so that the next request which passes preViolationCheck runs
     * clearState once before counting.
     */
    private volatile boolean stateChanged = false;
    /**
     * Set only by the HIP subclass; when non-null, the lock info carries the challenge instead of
     * a lock end time.
     */
    protected Captcha captcha = null;

    protected AbstractAgentRollingWindow(int threshold, int duration, int lockPeriod) {
        super(threshold, duration);
        this.lockPeriod = lockPeriod;
    }

    @Override
    public boolean preRequest(int throttleCreditScore, long currentRequestArrivalTimeInMillis) {
        long time = currentRequestArrivalTimeInMillis;

        if(preViolationCheck(time))
            return true;

        if (stateChanged) {
            clearState();
            stateChanged = false;
        }

        // Times before this start fall outside the window: at 10000 with duration 3000 the start
        // is 7000, so 6999 is dropped and 7000 is kept.
        long windowStartTime = time - duration;

        Iterator<Long> iterator = accessTimes.iterator();

        // Drop access times that fell out of the rolling window
        while(iterator.hasNext()) {
            if(windowStartTime > iterator.next()) {
                iterator.remove();
                size.decrementAndGet();
            }
        }

        // The whole score must fit: with threshold 10, size 8 and score 3, 11 > 10 is a violation
        // and none of the three credits are recorded.
        if (size.get() + throttleCreditScore > threshold) {
            violationAction(time);
            stateChanged = true;
            // violationAction runs first, so a HIP subclass has already set captcha by the time
            // the lock info is chosen.
            if(captcha != null) {
                lock = new RollingWindowRateLimitLockInfo(time, threshold, duration, new TimeFrame(windowStartTime, windowStartTime+duration, size.get()), captcha.getCaptchaString(), captcha.getCaptchaDigest());
            }
            else {
                lock = new RollingWindowRateLimitLockInfo(time, threshold, duration, new TimeFrame(windowStartTime, windowStartTime+duration, size.get()), lockTill);
            }
            return true;
        }

        for (int i = 0; i < throttleCreditScore; i++) {
            accessTimes.add(time);
        }
        size.addAndGet(throttleCreditScore);
        return false;
    }

    protected abstract boolean preViolationCheck(long time);

    protected abstract void violationAction(long time);

    protected abstract void clearState();
}
