/*
 * Enforces a rolling-window limit over all of the protection rule's service-scope rules with one
 * Lua script call per request, and uses a HIP captcha as the way out of a HIP-type lock.
 * fetchInfoFromRedis generates a captcha up front, passes it to the script with the timing and
 * credit data, and returns the script's reply as a map. When that map marks a violation,
 * setLockInfo builds the lock from it and stores the HIP in Redis keyed by its digest. verifyHip
 * checks a user's answer against the stored HIP, unlocking on a match and issuing a fresh HIP
 * otherwise.
 */
package com.zoho.waf.agent.ratelimiter.server;

import com.zoho.waf.agent.ratelimiter.RollingWindowRateLimitLockInfo;
import com.zoho.waf.api.captcha.Captcha;
import com.zoho.waf.api.captcha.CaptchaProvider;
import com.zoho.waf.api.protection.RateLimitProtectionRule;
import com.zoho.waf.api.protection.rateLimitRule.RateLimitRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents the rate limiting entity corresponding to the scope of a particular entity.
 */
public class ServerRollingWindow extends ServerScopeWindow {
    public static final Logger LOGGER = Logger.getLogger(ServerRollingWindow.class.getName());

    /**
     * The most recently generated HIP. It is replaced on each script call and each renewal and
     * cleared after a successful verification; getHipDigest reads it.
     */
    private Captcha captcha = null;

    public ServerRollingWindow(String requestRateLimitKey, RateLimitProtectionRule rateLimitProtectionRule) {
        super(requestRateLimitKey, rateLimitProtectionRule);
    }

    @Override
    public boolean preRequest(int throttleCreditScore, long currentAccessTimeInMillis) throws Exception {
        // Uses the shared flow in ServerScopeWindow unchanged.
        return super.preRequest(throttleCreditScore, currentAccessTimeInMillis);
    }

    @Override
    protected Map<String, String> fetchInfoFromRedis(boolean validateAndLock, int rateLimitCreditScore, long currentAccessTimeInMillis) throws Exception {
        // A new captcha is made on every call, before it is known whether the request will be
        // locked, so its code and digest can go into the same script call that may create the
        // lock.
        captcha = generateHip();
        String hipCode = captcha.getCaptchaString();
        String hipDigest = captcha.getCaptchaDigest();

        List<String> keys = new ArrayList<String>();
        // Script keys, in order: the counting key, then the lock key.
        addVarArgsAsStringsInList(keys, requestWindowKey, rateLimitWindowLockKey);

        List<String> args = new ArrayList<String>();
        // The script depends on this order: time, HIP code, digest, log interval, max duration,
        // credit, and 1 or 0 for validateAndLock, followed by the rules list.
        addVarArgsAsStringsInList(args, currentAccessTimeInMillis, hipCode, hipDigest,
                rateLimitProtectionRule.getTimeLogIntervalDuration(), rateLimitProtectionRule.getMaxDuration(), rateLimitCreditScore, validateAndLock ? 1 : 0);
        args.addAll(rateLimitProtectionRule.getServiceScopeRateLimitRulesAsList());

        Object info = RedisCacheAPI.evalSHA(RedisLuaScript.ROLLING_WINDOW_VALIDATOR_SCRIPT_PATH, keys, args);
        // The reply is a flat list of alternating names and values.
        return listToMapConversion((List<Object>) info);
    }

    @Override
    protected void setLockInfo(Map<String, String> info, boolean isLockedNow) {
        LockInfo lockInfo = new LockInfo(info);
        // Picks the rule whose duration the script reported under "vtd".
        RateLimitRule violatedThrottleRule = rateLimitProtectionRule.getThrottleRule(lockInfo.violatedThrottleDuration);
        // The start frame spans one log interval: a start of 120000 with an interval of 10000 ends
        // at 130000.
        TimeFrame startTimeFrame = new TimeFrame(lockInfo.startTimeFrameTime, lockInfo.startTimeFrameTime + rateLimitProtectionRule.getTimeLogIntervalDuration(), lockInfo.startTimeFrameAccessCount);
        if (violatedThrottleRule.getLockType() == RateLimitRule.LockType.HIP) {
            lock = new RollingWindowRateLimitLockInfo(lockInfo.violatedTime, violatedThrottleRule.getThreshold(), violatedThrottleRule.getDuration(),
                    startTimeFrame, lockInfo.hipCode, lockInfo.hipDigest);

            // Only a lock created by this call stores the HIP; a lock read back through getLock
            // does not store it again.
            if (isLockedNow) {
                try {
                    addHIPToCache(lockInfo.hipDigest, lockInfo.hipCode);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Unable to add hip digest value in Redis cache : {0} for key {1}", new Object[]{lockInfo.hipDigest, requestWindowKey});
                }
            }
        } else {
            lock = new RollingWindowRateLimitLockInfo(lockInfo.violatedTime, violatedThrottleRule.getThreshold(), violatedThrottleRule.getDuration(), startTimeFrame, lockInfo.lockPeriod);
        }
        // Reads the count that the reply holds under the violated duration as a string key, e.g.
        // "60" for a rule with duration 60. The entry must be present, or Integer.valueOf fails.
        rateLimitRuleDurationVsAccessCount.put(violatedThrottleRule.getDuration(), Integer.valueOf(info.get(String.valueOf(violatedThrottleRule.getDuration()))));
    }

    private Captcha generateHip() {
        return CaptchaProvider.generateCAPTCHA(CaptchaProvider.CAPTCHA_PROVIDER.JCAPTCHA);
    }

    public boolean verifyHip(String hipDigest, String userHipCode) throws Exception {
        // Each stored HIP is single use: it is deleted before the comparison, so a second attempt
        // with the same digest fails the lookup.
        String captchaString = getHIPFromCache(hipDigest);
        if (captchaString != null) {
            removeHIPFromCache(hipDigest);
            if (verifyCaptcha(captchaString, userHipCode)) {
                captcha = null;
                // A match clears the local captcha and deletes the Redis lock as well.
                unLock();
                return true;
            }
            RollingWindowRateLimitLockInfo lock = (RollingWindowRateLimitLockInfo) getLock();
            // With no lock left there is nothing to solve, so the answer counts as passed.
            if (lock == null) {
                return true;
            }
            // A wrong answer puts a fresh HIP on the current lock.
            renewHip(lock);

            return false;
        }
        // An unknown or expired digest has the same outcome as a wrong answer while a lock is
        // still in place.
        RollingWindowRateLimitLockInfo currentLock = (RollingWindowRateLimitLockInfo) getLock();
        if (currentLock == null) {
            return true;
        }
        renewHip(currentLock);
        return false;
    }

    private void renewHip(RollingWindowRateLimitLockInfo lockInfo) {
        captcha = generateHip();
        lockInfo.setHipCodeAndDigest(captcha.getCaptchaString(), captcha.getCaptchaDigest());
        addHIPToCache(captcha.getCaptchaDigest(), captcha.getCaptchaString());
    }

    public boolean verifyCaptcha(String captchaString, String userHipCode) {
        // Exact, case-sensitive match.
        if (captchaString.equals(userHipCode)) {
            return true;
        }
        return false;
    }

    @Override
    public void unLock() throws Exception {
        // Deletes the Redis lock before clearing the local one, so the next preRequest on this
        // key, which rereads Redis, no longer finds it.
        RedisCacheAPI.deleteValue(rateLimitWindowLockKey);
        super.unLock();
    }

    /**
     * Returns null both on failure, after logging, and when the digest is missing.
     */
    protected String getHIPFromCache(String hipDigest) {
        try {
            return RedisCacheAPI.getValue(hipDigest);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while getting Hip digest data {0} in Redis Cache for key : {1}", new Object[]{hipDigest, requestWindowKey});
        }
        return null;
    }

    protected void addHIPToCache(String hipDigest, String hipCode) {
        try {
            // Stored for 60 * 60 = 3600 seconds, which is one hour.
            RedisCacheAPI.setValueWithExpireTimeInSeconds(hipDigest, hipCode, (60 * 60));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while updating Hip digest data {0} in Redis Cache for key : {1}", new Object[]{hipDigest, requestWindowKey});
        }
    }

    protected void removeHIPFromCache(String hipDigest) {
        try {
            RedisCacheAPI.deleteValue(hipDigest);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while removing old Hip digest data {0} in Redis Cache for key : {1}", new Object[]{hipDigest, requestWindowKey});
        }
    }

    public String getHipDigest() {
        // Throws if no captcha is held, e.g. after a successful verifyHip.
        return captcha.getCaptchaDigest();
    }

    /**
     * Parsed view of the lock map that the script returns or that is read from the lock key.
     */
    private class LockInfo {
        private final int violatedThrottleDuration;
        private final long violatedTime;
        private final int lockPeriod;
        private final String hipCode;
        private final String hipDigest;
        private final long startTimeFrameTime;
        private final int startTimeFrameAccessCount;


        private LockInfo(Map<String, String> info) {
            violatedThrottleDuration = Integer.parseInt(info.get("vtd"));
            violatedTime = Long.parseLong(info.get("vt"));
            // lp defaults to -1, and hc and hd default to null. vtd, vt, vtsatft and vtsatfac are
            // required, or parsing throws.
            lockPeriod = info.get("lp") == null ? -1 : Integer.parseInt(info.get("lp"));
            hipCode = info.get("hc") == null ? null : info.get("hc");
            hipDigest = info.get("hd") == null ? null : info.get("hd");
            startTimeFrameTime = Long.parseLong(info.get("vtsatft"));
            startTimeFrameAccessCount = Integer.parseInt(info.get("vtsatfac"));
        }

    }
}
