package com.zoho.waf.api.protection.rateLimitRule;

import com.zoho.waf.agent.ratelimiter.TimeUtil;
import com.zoho.waf.api.error.APIErrorCode;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.protection.RateLimitProtectionRule;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;

import java.util.Collection;
import java.util.logging.Level;

/**
 * At most threshold requests in the duration before the current request; a violation locks the key for the lock
 * period (or until a CAPTCHA is solved, lock-type HIP). With a watch time, repeated violations within it (more than
 * the violation limit) lengthen the lock by the lock factor.
 */
public class RollingWindowRateLimitRule extends RateLimitRule {

	public static final String LOCK_PERIOD = "lock-period";
	public static final String LOCK_TYPE = "lock-type";
	public static final String WATCH_TIME = "watch-time";
	public static final String VIOLATION_LIMIT = "violation-limit";
	public static final String LOCK_FACTOR = "lock-factor";

	private final int lockPeriod;
	private final LockType lockType;
	private final int watchTime;
	private final int violationLimit;
	private final int lockFactor;

	RollingWindowRateLimitRule(DataFormat dataFormat) throws APIException {
		super(dataFormat);
		this.lockPeriod = TimeUtil.getTimeInMillis(dataFormat.getString(LOCK_PERIOD));
		String lockTypeValue = dataFormat.getString(LOCK_TYPE);
		try {
			this.lockType = WAFCommonUtil.isValid(lockTypeValue) ? LockType.valueOf(StringUtil.toUpperCase(lockTypeValue)) : LockType.REJECT;
		} catch (IllegalArgumentException e) {
			LOGGER.log(Level.SEVERE, "Invalid 'lock-type' of ROLLING window throttle: {0}", lockTypeValue);
			throw new APIException(APIErrorCode.ERROR_RATE_LIMIT_RULE_MISCONFIGURATION, e);
		}
		this.watchTime = TimeUtil.getTimeInMillis(dataFormat.getString(WATCH_TIME));
		this.violationLimit = dataFormat.get(VIOLATION_LIMIT) != null ? WAFCommonUtil.toInt(dataFormat.get(VIOLATION_LIMIT)) : 1;
		this.lockFactor = dataFormat.get(LOCK_FACTOR) != null ? WAFCommonUtil.toInt(dataFormat.get(LOCK_FACTOR)) : 1;
		validateConfiguration();
	}

	@Override
	protected void validateConfiguration() throws APIException {
		if (threshold < 1 || duration < 1) {
			LOGGER.log(Level.SEVERE, "The configurations 'threshold' and 'duration' are mandatory and must be > 0 for ROLLING window throttle.");
			throw new APIException(APIErrorCode.ERROR_RATE_LIMIT_RULE_MISCONFIGURATION);
		}
		if (lockType == LockType.REJECT && lockPeriod < 1) {
			LOGGER.log(Level.SEVERE, "The configuration 'lock-period' is mandatory and must be > 0 for ROLLING window throttle with lock-type REJECT.");
			throw new APIException(APIErrorCode.ERROR_RATE_LIMIT_RULE_MISCONFIGURATION);
		}
	}

	@Override
	public RateLimitProtectionRule.WindowType getWindow() {
		return RateLimitProtectionRule.WindowType.ROLLING;
	}

	@Override
	public LockType getLockType() {
		return lockType;
	}

	public int getLockPeriod() {
		return lockPeriod;
	}

	public int getWatchTime() {
		return watchTime;
	}

	public int getViolationLimit() {
		return violationLimit;
	}

	public int getLockFactor() {
		return lockFactor;
	}

	/**
	 * duration, threshold, lock period, lock type, watch time, violation limit, lock factor
	 */
	@Override
	public Collection<String> getRuleAsList() {
		Collection<String> rule = super.getRuleAsList();
		rule.add(String.valueOf(lockPeriod));
		rule.add(lockType.name());
		rule.add(String.valueOf(watchTime));
		rule.add(String.valueOf(violationLimit));
		rule.add(String.valueOf(lockFactor));
		return rule;
	}
}
