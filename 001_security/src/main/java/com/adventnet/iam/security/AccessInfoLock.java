package com.adventnet.iam.security;

/** The lock put on a throttled key when one of its throttles was broken. */
public class AccessInfoLock {

	protected final ThrottlesRule throttlesRule;
	protected final ThrottleRule violatedThrottle;
	protected final long violatedTimeInMillis;

	public AccessInfoLock(ThrottlesRule throttlesRule, ThrottleRule violatedThrottle, long violatedTimeInMillis) {
		this.throttlesRule = throttlesRule;
		this.violatedThrottle = violatedThrottle;
		this.violatedTimeInMillis = violatedTimeInMillis;
	}

	public ThrottleRule getViolatedThrottle() {
		return violatedThrottle;
	}
}
