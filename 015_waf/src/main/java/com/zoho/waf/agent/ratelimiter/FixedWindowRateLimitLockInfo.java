package com.zoho.waf.agent.ratelimiter;

import com.zoho.waf.agent.ratelimiter.server.TimeFrame;
import com.zoho.waf.util.date.DateFormat;

import java.util.logging.Level;

/**
 * Lock of a fixed window: the window (time frame) in which the threshold was crossed.
 */
public class FixedWindowRateLimitLockInfo extends RateLimitLockInfo {

	private final TimeFrame violatedTimeFrame;

	public FixedWindowRateLimitLockInfo(long violatedTimeInMillis, final int threshold, final int duration, TimeFrame violatedTimeFrame) {
		super(violatedTimeInMillis, threshold, duration);
		this.violatedTimeFrame = violatedTimeFrame;
	}

	@Override
	public void logError(long currentAccessTime, String rateLimitProtectionRuleInfo) {
		DateFormat format = DateFormat.HH_colon_mm_colon_ss_colon_SSS;
		LOGGER.log(Level.SEVERE, "The request is locked for throttle violation. CurrentRequestArrivalTime (H:M:S:MS): {0}, ViolatedTime (H:M:S:MS): {1}, ViolatedTimeFrame (H:M:S:MS): {2} - {3}, ViolatedAccessCount: {4}, RateLimitProtectionRule: {5}, ViolatedRateLimitRule:: Threshold: {6}, Duration: {7}",
				new Object[] { format.format(currentAccessTime), format.format(violatedTimeInMillis), format.format(violatedTimeFrame.getStartTime()),
						format.format(violatedTimeFrame.getEndTime()), violatedTimeFrame.getAccessCount(), rateLimitProtectionRuleInfo, threshold, duration });
	}
}
