/*
 * Counts accesses that have entered and not yet exited for one key under a live-window rule.
 * preRequest runs the enter Lua script, which adds the request's credit and returns the live
 * count, and it locks when that count exceeds the threshold. accessExit runs the exit script with
 * the negated credit. Both scripts receive the service map name, the app-server map name and the
 * window key, and the local map keeps the last known count under the rule's duration.
 */
package com.zoho.waf.agent.ratelimiter.server;

import com.zoho.waf.agent.ratelimiter.LiveWindowRateLimitLockInfo;
import com.zoho.waf.api.protection.RateLimitProtectionRule;
import com.zoho.waf.api.protection.rateLimitRule.LiveWindowRateLimitRule;

import java.util.Map;

public class ServerLiveWindow extends ServerScopeWindow {

    private final String serviceLWMapName;
    private final String appServerLWMapName;
    private final LiveWindowRateLimitRule liveWindowRateLimitRule;

    public ServerLiveWindow(String serviceID, String appServerID, String requestRateLimitKey, RateLimitProtectionRule rateLimitProtectionRule) {
        super(requestRateLimitKey, rateLimitProtectionRule);
        // Takes the entry that the rule map returns for 0; the cast fails if that entry is not a
        // LiveWindowRateLimitRule.
        liveWindowRateLimitRule = (LiveWindowRateLimitRule) rateLimitProtectionRule.getRateLimitRuleMap().get(0);
        serviceLWMapName = CacheConstants.LIVE_WINDOW_SERVICE_MAP_ID_PREFIX + "_" + serviceID;
        // For service s1 and app server a1, the names are LW_SM_s1 and LW_SAM_s1_a1.
        appServerLWMapName = CacheConstants.LIVE_WINDOW_SERVICE_APP_MAP_ID_PREFIX + "_" + serviceID + "_" + appServerID;
    }

    @Override
    public boolean preRequest(int throttleCreditScore, long currentAccessTimeInMillis) throws Exception {
        // The script result is cast to long, so the script must return an integer reply.
        long liveAccessCount = (long) RedisCacheAPI.evalSHA(RedisLuaScript.LIVE_WINDOW_ACCESS_ENTER_HANDLER_SCRIPT_PATH, 4, new String[]{serviceLWMapName, appServerLWMapName, requestWindowKey, String.valueOf(throttleCreditScore)});
        rateLimitRuleDurationVsAccessCount.put(liveWindowRateLimitRule.getDuration(), (int) liveAccessCount);
        // Strictly greater: with threshold 5, a live count of 5 passes and a count of 6 locks.
        if (liveAccessCount > liveWindowRateLimitRule.getThreshold()) {
            lock = new LiveWindowRateLimitLockInfo(currentAccessTimeInMillis, liveWindowRateLimitRule.getThreshold(), (int) liveAccessCount);
            return true;
        }
        return false;
    }

    public void accessExit() throws Exception {
        // The credit is sent as a string with a leading minus, e.g. "-2", so the exit script
        // subtracts it.
        RedisCacheAPI.evalSHA(RedisLuaScript.LIVE_WINDOW_ACCESS_EXIT_HANDLER_SCRIPT_PATH, 4, new String[]{serviceLWMapName, appServerLWMapName, requestWindowKey, String.valueOf("-" + rateLimitProtectionRule.getRateLimitCreditScore())});
        int duration = liveWindowRateLimitRule.getDuration();
        // Mirrors the decrement locally, clamped at zero. This needs a count that preRequest
        // stored for this duration; otherwise unboxing null throws.
        int liveCount = rateLimitRuleDurationVsAccessCount.get(duration) - rateLimitProtectionRule.getRateLimitCreditScore();
        if(liveCount < 0){
            liveCount = 0;
        }
        rateLimitRuleDurationVsAccessCount.put(duration, liveCount);
    }

    @Override
    protected void setLockInfo(Map<String, String> info, boolean isLockedNow) {

    }

    @Override
    protected Map<String, String> fetchInfoFromRedis(boolean validateAndLock, int rateLimitCreditScore, long currentAccessTimeInMillis) {
        // Returns null; preRequest is overridden here and does not call it.
        return null;
    }

}
