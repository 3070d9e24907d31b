package com.zoho.waf.api.protection.rateLimitRule;

import com.zoho.waf.api.error.APIErrorCode;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.protection.RateLimitProtectionRule;
import com.zoho.waf.util.format.DataFormat;

import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;

/**
 * At most threshold requests in progress at the same time; it has no duration (0).
 */
public class LiveWindowRateLimitRule extends RateLimitRule {

	LiveWindowRateLimitRule(DataFormat dataFormat) throws APIException {
		super(dataFormat);
		this.duration = 0;
		validateConfiguration();
	}

	@Override
	protected void validateConfiguration() throws APIException {
		if (threshold < 1) {
			LOGGER.log(Level.SEVERE, "The configuration 'threshold' is mandatory and the value is must be > 0 for LIVE window throttle.");
			throw new APIException(APIErrorCode.ERROR_RATE_LIMIT_LIVE_WINDOW_MISCONFIGURATION);
		}
	}

	@Override
	public RateLimitProtectionRule.WindowType getWindow() {
		return RateLimitProtectionRule.WindowType.LIVE;
	}

	@Override
	public Collection<String> getRuleAsList() {
		return Collections.singletonList(String.valueOf(threshold));
	}
}
