package com.zoho.waf.agent.ratelimiter;

import com.zoho.waf.agent.ratelimiter.server.TimeFrame;
import com.zoho.waf.api.protection.rateLimitRule.RateLimitRule;
import com.zoho.waf.util.date.DateFormat;

import java.util.logging.Level;

/**
 * Lock of a rolling window: lifted by solving the captcha (HIP lock, with its code and digest) or when the lock
 * period is over (REJECT lock).
 */
public class RollingWindowRateLimitLockInfo extends RateLimitLockInfo {

	private final TimeFrame startTimeFrame;
	private final long lockPeriod;
	private String hipCode;
	private String hipDigest;

	public RollingWindowRateLimitLockInfo(long violatedTimeInMillis, final int threshold, final int duration, TimeFrame startTimeFrame, long lockPeriod) {
		super(violatedTimeInMillis, threshold, duration);
		this.startTimeFrame = startTimeFrame;
		this.lockPeriod = lockPeriod;
	}

	public RollingWindowRateLimitLockInfo(long violatedTimeInMillis, final int threshold, final int duration, TimeFrame startTimeFrame, String hipCode, String hipDigest) {
		this(violatedTimeInMillis, threshold, duration, startTimeFrame, -1);
		setHipCodeAndDigest(hipCode, hipDigest);
	}

	public void setHipCodeAndDigest(String hipCode, String hipDigest) {
		this.hipCode = hipCode;
		this.hipDigest = hipDigest;
	}

	public RateLimitRule.LockType getLockType() {
		return hipDigest != null ? RateLimitRule.LockType.HIP : RateLimitRule.LockType.REJECT;
	}

	@Override
	public void logError(long currentAccessTime, String rateLimitProtectionRuleInfo) {
		DateFormat format = DateFormat.HH_colon_mm_colon_ss_colon_SSS;
		LOGGER.log(Level.SEVERE, "The request is locked for throttle violation. CurrentRequestArrivalTime (H:M:S:MS): {0}, ViolatedTime (H:M:S:MS): {1}, WindowStartTime (H:M:S:MS): {2}, ViolatedAccessCount: {3}, LockType: {4}, LockPeriod: {5}, RateLimitProtectionRule: {6}, ViolatedRateLimitRule:: Threshold: {7}, Duration: {8}",
				new Object[] { format.format(currentAccessTime), format.format(violatedTimeInMillis), format.format(startTimeFrame.getStartTime()),
						startTimeFrame.getAccessCount(), getLockType(), lockPeriod, rateLimitProtectionRuleInfo, threshold, duration });
	}
}
