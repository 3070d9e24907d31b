// Stand-in for the Zoho security Redis helper: counters and values kept in the Redis pool of a CacheConfiguration.
package com.zoho.security.cache;

import com.zoho.cache.cg.RedisConnectionPoolHandler;

import redis.clients.jedis.Jedis;

public class RedisCacheAPI {

    public static long incrementAndGetValue(String key, long count, CacheConfiguration cacheConfiguration) {
        try (Jedis jedis = RedisConnectionPoolHandler.getRedisConnection(cacheConfiguration.getPoolName())) {
            return jedis.incrBy(key, count);
        }
    }

    /** Expires the key after the given milliseconds (its callers pass the time left in the window). */
    public static void pexpireAt(String key, long expireTimeInMillis, CacheConfiguration cacheConfiguration) {
        try (Jedis jedis = RedisConnectionPoolHandler.getRedisConnection(cacheConfiguration.getPoolName())) {
            jedis.pexpire(key, expireTimeInMillis);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getData(String key, CacheConfiguration cacheConfiguration) {
        try (Jedis jedis = RedisConnectionPoolHandler.getRedisConnection(cacheConfiguration.getPoolName())) {
            return (T) jedis.get(key);
        }
    }
}
