/*
 * Base for per-key rate-limit windows that keep their counters and lock in Redis. preRequest drops
 * the cached lock and asks getLock whether Redis already holds one under the lock key; if not, the
 * subclass validates and counts the request through fetchInfoFromRedis. Any reply map with a "vtd"
 * entry counts as locked, and the subclass turns it into lock info. The lock field caches that
 * result between calls, and rateLimitRuleDurationVsAccessCount records counts per rule duration
 * for getAccessCount.
 */
package com.zoho.waf.agent.ratelimiter.server;

import com.zoho.waf.agent.ratelimiter.RateLimitLockInfo;
import com.zoho.waf.api.protection.RateLimitProtectionRule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents the rate limiting entity corresponding to the scope of a particular entity.
 */
public abstract class ServerScopeWindow {

    public static final String DELIMITER = "_";

    protected final String requestWindowKey;
    protected final String rateLimitWindowLockKey;
    protected final RateLimitProtectionRule rateLimitProtectionRule;
    protected RateLimitLockInfo lock;
    protected final Map<Integer, Integer> rateLimitRuleDurationVsAccessCount = new HashMap<Integer, Integer>();

    public ServerScopeWindow(String requestWindowKey, RateLimitProtectionRule rateLimitProtectionRule) {
        this.rateLimitProtectionRule = rateLimitProtectionRule;
        this.requestWindowKey = requestWindowKey;
        // For window key k, the lock key is k_l.
        this.rateLimitWindowLockKey = requestWindowKey + DELIMITER + CacheConstants.THROTTLES_LOCK_KEY_SUFFIX;
    }

    public RateLimitProtectionRule getRateLimitProtectionRule() {
        return rateLimitProtectionRule;
    }

    public boolean preRequest(int throttleCreditScore, long currentRequestArrivalTimeInMillis) throws Exception {
        // Clearing first forces getLock to reread Redis instead of returning a cached lock from an
        // earlier call.
        lock = null;
        if (getLock() != null) {
            return true;
        }

        Map<String, String> info = fetchInfoFromRedis(true, throttleCreditScore, currentRequestArrivalTimeInMillis);
        if (isLocked(info)) {
            setLockInfo(info, true);
        }
        // True only if setLockInfo set a lock during this call.
        return lock != null;
    }

    public RateLimitLockInfo getLock() {
        if (lock != null) {
            return lock;
        }

        // Only a map with a "vtd" entry becomes a lock; otherwise lock stays null.
        Map<String, String> info = RedisCacheAPI.getDataMap(rateLimitWindowLockKey);
        if (isLocked(info)) {
            setLockInfo(info, false);
        }

        return lock;
    }


    public void unLock() throws Exception {
        lock = null;
    }

    private boolean isLocked(Map<String, String> info) {
        return info.containsKey("vtd");
    }

    protected abstract Map<String, String> fetchInfoFromRedis(boolean validateAndLock, int rateLimitCreditScore, long currentAccessTimeInMillis) throws Exception;

    protected abstract void setLockInfo(Map<String, String> info, boolean isLockedNow);

    public int getAccessCount(long throttleDuration, int rateLimitCreditScore) {
        // the map is keyed by Integer, so the duration must be looked up as an int
        Integer accessCount = rateLimitRuleDurationVsAccessCount.get((int) throttleDuration);
        if (accessCount != null) {
            return accessCount;
        }
        // On a miss, getLock may fill the map through setLockInfo; a duration that is still
        // unknown gives 0.
        getLock();
        Integer count = rateLimitRuleDurationVsAccessCount.get((int) throttleDuration);
        return count != null ? count : 0;
    }

    protected void addVarArgsAsStringsInList(List<String> list, Object... objects) {
        for (Object object : objects) {
            list.add(String.valueOf(object));
        }
    }

    protected Map<String, String> listToMapConversion(List<Object> list) {
        Map<String, String> map = new HashMap<String, String>();
        // Even indexes are names and the entry after each is its value: [vtd, 60, vt, 125000]
        // gives {vtd=60, vt=125000}. An odd-length list throws on its last index.
        for (int i=0;i<list.size();i=i+2) {
            map.put(String.valueOf(list.get(i)), String.valueOf(list.get(i+1)));
        }
        return map;
    }

}
