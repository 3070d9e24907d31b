/*
 * Keeps a server-scope sliding-window rate limit in Redis. fetchInfoFromRedis runs one Lua script
 * in a single call: it passes one key per rule, plus args with the current time, credit score,
 * mode and each rule's window bounds, and turns the script's list reply into a map. When a lock is
 * reported, setLockInfo reads the violation fields from that map into a
 * SlidingWindowRateLimitLockInfo and records the violated rule's access count. Both the key list
 * and the arg list walk the same getRateLimitRuleMap().values(), so the nth key lines up with the
 * nth per-rule triple of window times.
 */
package com.zoho.waf.agent.ratelimiter.server;

import com.zoho.waf.agent.ratelimiter.SlidingWindowRateLimitLockInfo;
import com.zoho.waf.api.protection.RateLimitProtectionRule;
import com.zoho.waf.api.protection.rateLimitRule.RateLimitRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServerSlidingWindow extends ServerScopeWindow {

    public ServerSlidingWindow(String requestRateLimitKey, RateLimitProtectionRule rateLimitProtectionRule) {
        super(requestRateLimitKey, rateLimitProtectionRule);
    }

    @Override
    public boolean preRequest(int throttleCreditScore, long currentAccessTimeInMillis) throws Exception {
        return super.preRequest(throttleCreditScore, currentAccessTimeInMillis);
    }

    @Override
    protected Map<String, String> fetchInfoFromRedis(boolean validateAndLock, int rateLimitCreditScore, long currentAccessTimeInMillis) throws Exception {
        // The reply is cast to List and converted by the inherited listToMapConversion, so a reply
        // of any other type fails with ClassCastException before a map is built.
        Object info = RedisCacheAPI.evalSHA(
                RedisLuaScript.SLIDING_WINDOW_VALIDATION_SCRIPT_PATH, constructAndGetKeys(),
                constructAndGetArgs(currentAccessTimeInMillis, validateAndLock, rateLimitCreditScore)
        );
        return listToMapConversion((List) info);
    }

    // One key per rate limit rule: <requestWindowKey>_<duration>
    private List<String> constructAndGetKeys() {
        List<String> keys = new ArrayList<>();
        for (RateLimitRule rateLimitRule : this.rateLimitProtectionRule.getRateLimitRuleMap().values()) {
            keys.add(constructThrottleUniqueKey(this.requestWindowKey, rateLimitRule));
        }
        return keys;
    }

    private String constructThrottleUniqueKey(String requestWindowKey, RateLimitRule rateLimitRule) {
        // For example, window key "k" and a rule lasting 60000 ms give "k_60000", so two rules
        // with equal durations map to the same Redis key.
        return requestWindowKey + "_" + rateLimitRule.getDuration();
    }

    // Script args: current time, credit score, validation mode (1 - validate and lock, 0 - validate only),
    // the service scope rule values, then per rule the window start, window end and expiry times
    private List<String> constructAndGetArgs(long currentAccessTimeInMillis, boolean validateAndLock, int rateLimitCreditScore) {

        List<String> args = new ArrayList<>();
        // These three leading values come first and in this order, before the scope rule values
        // and the per-rule triples; validateAndLock is sent as 1 or 0 rather than as a boolean
        // string.
        addVarArgsAsStringsInList(args, currentAccessTimeInMillis,rateLimitCreditScore, validateAndLock ? 1 : 0);
        args.addAll(this.rateLimitProtectionRule.getServiceScopeRateLimitRulesAsList());
        for (RateLimitRule rateLimitRule : this.rateLimitProtectionRule.getRateLimitRuleMap().values()) {
            long windowDuration = rateLimitRule.getDuration();
            // Aligns the window to a multiple of its duration: at time 125000 with a 60000 ms
            // rule, floor is 120000, end is 180000 and expiry is 240000. Expiry is one full
            // duration past the window end, so this window's count is still in Redis while the
            // next window runs. A zero duration makes the modulo throw ArithmeticException.
            long floorTime = currentAccessTimeInMillis - (currentAccessTimeInMillis % windowDuration);
            long windowEndTime = floorTime + windowDuration;
            long expireUnixTime = floorTime + windowDuration + windowDuration;
            addVarArgsAsStringsInList(args, floorTime, windowEndTime, expireUnixTime);
        }
        return args;
    }

    @Override
    protected void setLockInfo(Map<String, String> info, boolean isLockedNow) {
        // Each field is read by its short name from the script reply; a missing field makes
        // parseInt or parseLong throw NumberFormatException.
        LockInfo lockInfo = new LockInfo(info);
        RateLimitRule violatedThrottleRule = this.rateLimitProtectionRule.getThrottleRule(lockInfo.violatedThrottleDuration);
        // The violated frame is rebuilt from its end time: end 180000 with duration 60000 gives
        // the frame [120000, 180000), start inclusive and end exclusive as TimeFrame.isTimeInRange
        // treats it.
        TimeFrame violatedTimeFrame = new TimeFrame(lockInfo.violatedTimeframeEndTime - lockInfo.violatedThrottleDuration, lockInfo.violatedTimeframeEndTime, lockInfo.violatedTimeframeAccessCount);
        this.lock = new SlidingWindowRateLimitLockInfo(lockInfo.violatedTime, violatedThrottleRule.getThreshold(), violatedThrottleRule.getDuration(), violatedTimeFrame, lockInfo.accessCountTakenFromPreviousTimeFrame);
        // The count is read from the reply entry keyed by the violated duration as a string, for
        // example "60000", so the script must return a count under each such key as well as the
        // lock fields.
        this.rateLimitRuleDurationVsAccessCount.put(violatedThrottleRule.getDuration(), Integer.parseInt(info.get(String.valueOf(lockInfo.violatedThrottleDuration))));
    }

    /**
     * Inner helper that turns the lock fields of one script reply into typed values for
     * setLockInfo, and is built once per call.
     */
    private class LockInfo {

        private final int violatedThrottleDuration;
        private final long violatedTime;
        private final long violatedTimeframeEndTime;
        private final int violatedTimeframeAccessCount;
        private final int accessCountTakenFromPreviousTimeFrame;

        private LockInfo(Map<String, String> info) {
            this.violatedThrottleDuration = Integer.parseInt(info.get("vtd"));
            this.violatedTime = Long.parseLong(info.get("vt"));
            this.violatedTimeframeEndTime = Long.parseLong(info.get("vtfet"));
            this.violatedTimeframeAccessCount = Integer.parseInt(info.get("vtfac"));
            this.accessCountTakenFromPreviousTimeFrame = Integer.parseInt(info.get("acfptf"));
        }
    }
}
