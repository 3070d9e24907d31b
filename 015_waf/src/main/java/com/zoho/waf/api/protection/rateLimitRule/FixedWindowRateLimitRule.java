package com.zoho.waf.api.protection.rateLimitRule;

import com.zoho.waf.api.error.APIErrorCode;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.protection.RateLimitProtectionRule;
import com.zoho.waf.util.format.DataFormat;

import java.util.logging.Level;

/**
 * At most threshold requests in each fixed time frame of the duration.
 */
public class FixedWindowRateLimitRule extends RateLimitRule {

	FixedWindowRateLimitRule(DataFormat dataFormat) throws APIException {
		super(dataFormat);
		validateConfiguration();
	}

	public FixedWindowRateLimitRule(int duration, int threshold) throws APIException {
		super(duration, threshold);
		validateConfiguration();
	}

	@Override
	protected void validateConfiguration() throws APIException {
		if (threshold < 1 || duration < 1) {
			LOGGER.log(Level.SEVERE, "The configurations 'threshold' and 'duration' are mandatory and must be > 0 for FIXED window throttle.");
			throw new APIException(APIErrorCode.ERROR_RATE_LIMIT_RULE_MISCONFIGURATION);
		}
	}

	@Override
	public RateLimitProtectionRule.WindowType getWindow() {
		return RateLimitProtectionRule.WindowType.FIXED;
	}
}
