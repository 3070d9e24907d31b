/*
 * Sliding window rate limit rule that reuses the fixed window rule's construction but relaxes
 * validation to require only a positive threshold. It reports the SLIDING window type and the
 * REJECT lock type.
 */
package com.zoho.waf.api.protection.rateLimitRule;

import com.zoho.waf.api.error.APIErrorCode;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.protection.RateLimitProtectionRule;
import com.zoho.waf.util.format.DataFormat;

import java.util.logging.Level;

public class SlidingWindowRateLimitRule extends FixedWindowRateLimitRule {
	/**
	 * Package-private, so configuration-driven construction stays inside this package.
	 */
	SlidingWindowRateLimitRule(DataFormat dataFormat) throws APIException {
		super(dataFormat);
	}

	public SlidingWindowRateLimitRule(int duration, int threshold) throws APIException {
		super(duration, threshold);
	}

	@Override
	protected void validateConfiguration() throws APIException {
		// Duration is not checked here; a threshold of 0 fails, 1 passes.
		if(threshold<1) {
			LOGGER.log(Level.SEVERE, "The configuration 'threshold' is mandatory and the value is must be > 0 for SLIDING window throttle.");
			throw new APIException(APIErrorCode.ERROR_RATE_LIMIT_RULE_MISCONFIGURATION);
		}
	}
	@Override
	public RateLimitProtectionRule.WindowType getWindow() {
		return RateLimitProtectionRule.WindowType.SLIDING;
	}

	@Override
	public RateLimitRule.LockType getLockType() {
		return RateLimitRule.LockType.REJECT;
	}
}
