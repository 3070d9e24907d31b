package com.zoho.waf.api.protection.rateLimitRule;

import com.zoho.waf.agent.ratelimiter.TimeUtil;
import com.zoho.waf.api.error.APIErrorCode;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.protection.RateLimitProtectionRule;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One "rate-limit" element of a rate-limit protection: at most "threshold" requests per "duration" (e.g. "1m", in
 * milliseconds once read) in the protection's window kind. The durations identify the rules of a protection.
 */
public abstract class RateLimitRule {

	protected static final Logger LOGGER = Logger.getLogger(RateLimitRule.class.getName());

	public static final String THRESHOLD = "threshold";
	public static final String DURATION = "duration";

	/**
	 * What a violation brings: the request is rejected, or a CAPTCHA (HIP) must be solved.
	 */
	public enum LockType {
		REJECT, HIP
	}

	protected int threshold;
	protected int duration;

	protected RateLimitRule(DataFormat data) throws APIException {
		this.threshold = data.get(THRESHOLD) != null ? WAFCommonUtil.toInt(data.get(THRESHOLD)) : -1;
		this.duration = TimeUtil.getTimeInMillis(data.getString(DURATION));
	}

	protected RateLimitRule(int duration, int threshold) {
		this.duration = duration;
		this.threshold = threshold;
	}

	public static RateLimitRule createThrottleRule(DataFormat data, RateLimitProtectionRule.WindowType window) throws APIException {
		switch (window) {
			case FIXED:
				return new FixedWindowRateLimitRule(data);
			case SLIDING:
				return new SlidingWindowRateLimitRule(data);
			case ROLLING:
				return new RollingWindowRateLimitRule(data);
			case LIVE:
				return new LiveWindowRateLimitRule(data);
			default:
				LOGGER.log(Level.SEVERE, "Unsupported rate-limit window: {0}", window);
				throw new APIException(APIErrorCode.ERROR_RATE_LIMIT_RULE_MISCONFIGURATION);
		}
	}

	protected abstract void validateConfiguration() throws APIException;

	public abstract RateLimitProtectionRule.WindowType getWindow();

	/** What a violation brings: REJECT, unless the window's rule says otherwise. */
	public LockType getLockType() {
		return LockType.REJECT;
	}

	public Integer getDuration() {
		return duration;
	}

	public int getThreshold() {
		return threshold;
	}

	/**
	 * The rule as the arguments the server scope (Redis) windows pass on: duration, threshold.
	 */
	public Collection<String> getRuleAsList() {
		List<String> rule = new ArrayList<>();
		rule.add(String.valueOf(duration));
		rule.add(String.valueOf(threshold));
		return rule;
	}
}
