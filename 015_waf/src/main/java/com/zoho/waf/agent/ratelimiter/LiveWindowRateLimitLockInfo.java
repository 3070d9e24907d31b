/*
 * Records a rate-limit lock raised by a live window. It adds the live access count seen at the
 * violation to the base violation time and threshold, and logs the lock through the shared base
 * logger.
 */
package com.zoho.waf.agent.ratelimiter;

import com.zoho.waf.util.date.DateFormat;

import java.util.logging.Level;

public class LiveWindowRateLimitLockInfo extends RateLimitLockInfo{
	
	private final int liveAccessCount;
	
	public LiveWindowRateLimitLockInfo(long violatedTimeInMillis, final int threshold, final int liveAccessCount) {
		// A live window has no throttle duration, so -1 is passed, which
		// getViolatedThrottleDuration reports as not applicable.
		super(violatedTimeInMillis, threshold, -1);
		this.liveAccessCount = liveAccessCount;
	}
	
	public int getLiveAccessCount() {
		return liveAccessCount;
	}
	
	@Override
	public void logError(long currentAccessTime, String rateLimitProtectionRuleInfo) {
		// Both times use one hour-minute-second-millisecond format so arrival and violation
		// moments compare directly in the log.
		DateFormat format = DateFormat.HH_colon_mm_colon_ss_colon_SSS;
		String currentRequestArrivalTime = format.format(currentAccessTime);
		String violatedTime = format.format(this.violatedTimeInMillis);
		LOGGER.log(Level.SEVERE, "The request is locked for throttle violation. CurrentRequestArrivalTime (H:M:S:MS): {0}, ViolatedTime (H:M:S:MS): {1}, ViolatedAccessCount: {2}, RateLimitProtectionRule: {3}, ViolatedRateLimitRule:: Threshold: {4}", new Object[] {currentRequestArrivalTime, violatedTime, this.liveAccessCount, rateLimitProtectionRuleInfo, getViolatedThrottleThreshold()});
	}
}
