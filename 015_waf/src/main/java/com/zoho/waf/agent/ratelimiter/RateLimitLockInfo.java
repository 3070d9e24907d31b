/*
 * Abstract base for the lock a rate limiter records when a rule is broken. It keeps the violation
 * time, the exceeded threshold and the rule's duration, all fixed at construction. Each subclass
 * decides how logError reports the lock against the rejected request's arrival time.
 */
package com.zoho.waf.agent.ratelimiter;

import java.util.logging.Logger;

public abstract class RateLimitLockInfo {
	
	/**
	 * Short string keys naming lock attributes such as violated time, lock period, and HIP code
	 * and digest.
	 */
	public static final String VIOLATED_THROTTLE_DURATION = "vtd";
	public static final String VIOLATED_TIME = "vt";
	public static final String VIOLATED_THROTTLE_START_ACCESS_TIMEFRAME_TIME = "vtsatft";
	public static final String VIOLATED_THROTTLE_START_ACCESS_TIMEFRAME_ACCESSCOUNT = "vtsatfac";
	public static final String LOCK_PERIOD = "lp";
	public static final String HIP_CODE = "hc";
	public static final String HIP_DIGEST = "hd";
	public static final String VIOLATED_TIME_FRAME_END_TIME = "vtfet";
	public static final String VIOLATED_TIME_FRAME_ACCESSCOUNT = "vtfac";
	
	/**
	 * Shared with subclasses, so their logError messages go to this class's logger.
	 */
	protected static final Logger LOGGER = Logger.getLogger(RateLimitLockInfo.class.getName());
	protected final long violatedTimeInMillis;
	protected final int threshold;
	protected final int duration;
	
	public RateLimitLockInfo(long violatedTimeInMillis, final int threshold, final int duration) {
		this.violatedTimeInMillis = violatedTimeInMillis;
		this.threshold = threshold;
		this.duration = duration;
	}
	
	public long getViolatedTimeInMillis() {
		return violatedTimeInMillis;
	}

	/**
	 * throttleThreshold by accessCount for the rateLimiting is violated.
	 */
	public int getViolatedThrottleThreshold() {
		return threshold;
	}
	/**
	 * The period in which the throttleThreshold has been violated (-1 if not applicable)
	 */
	public int getViolatedThrottleDuration() {
		return this.duration;
	}
	
	public abstract void logError(long currentAccessTime, String rateLimitProtectionRuleInfo);
}
