package com.zoho.waf.agent.ratelimiter;

import com.zoho.waf.agent.ratelimiter.server.TimeFrame;
import com.zoho.waf.util.date.DateFormat;

import java.util.logging.Level;

/**
 * Lock of a sliding window: the time frame in which the threshold was crossed, and the share of the accesses of the
 * previous frame that was counted in it.
 */
public class SlidingWindowRateLimitLockInfo extends RateLimitLockInfo {

	private final TimeFrame violatedTimeFrame;
	private final int accessCountTakenFromPreviousTimeFrame;

	public SlidingWindowRateLimitLockInfo(long violatedTimeInMillis, final int threshold, final int duration, TimeFrame violatedTimeFrame, int accessCountTakenFromPreviousTimeFrame) {
		super(violatedTimeInMillis, threshold, duration);
		this.violatedTimeFrame = violatedTimeFrame;
		this.accessCountTakenFromPreviousTimeFrame = accessCountTakenFromPreviousTimeFrame;
	}

	@Override
	public void logError(long currentAccessTime, String rateLimitProtectionRuleInfo) {
		DateFormat format = DateFormat.HH_colon_mm_colon_ss_colon_SSS;
		LOGGER.log(Level.SEVERE, "The request is locked for throttle violation. CurrentRequestArrivalTime (H:M:S:MS): {0}, ViolatedTime (H:M:S:MS): {1}, ViolatedTimeFrame (H:M:S:MS): {2} - {3}, ViolatedAccessCount: {4}, AccessCountTakenFromPreviousTimeFrame: {5}, RateLimitProtectionRule: {6}, ViolatedRateLimitRule:: Threshold: {7}, Duration: {8}",
				new Object[] { format.format(currentAccessTime), format.format(violatedTimeInMillis), format.format(violatedTimeFrame.getStartTime()),
						format.format(violatedTimeFrame.getEndTime()), violatedTimeFrame.getAccessCount(), accessCountTakenFromPreviousTimeFrame,
						rateLimitProtectionRuleInfo, threshold, duration });
	}
}
