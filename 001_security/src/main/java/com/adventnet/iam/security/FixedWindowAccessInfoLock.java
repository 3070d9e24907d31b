package com.adventnet.iam.security;

import com.zoho.waf.agent.ratelimiter.server.TimeFrame;

/** A lock of the fixed-window throttle: it holds while the window that was broken lasts. */
public class FixedWindowAccessInfoLock extends AccessInfoLock {

	private final TimeFrame violatedTimeFrame;

	public FixedWindowAccessInfoLock(ThrottlesRule throttlesRule, ThrottleRule violatedThrottle, long violatedTimeInMillis, TimeFrame violatedTimeFrame) {
		super(throttlesRule, violatedThrottle, violatedTimeInMillis);
		this.violatedTimeFrame = violatedTimeFrame;
	}

	public TimeFrame getViolatedTimeFrame() {
		return violatedTimeFrame;
	}
}
