// Stand-in for the maker's Redis pool registry: named Jedis pools on the Redis server of the settings
// cache.redis.host (default localhost) and cache.redis.port (default 6379).
package com.zoho.cache.cg;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisConnectionPoolHandler {

    private static final String DEFAULT_POOL = "DEFAULT";
    private static final Map<String, JedisPool> POOLS = new ConcurrentHashMap<>();

    public static void initialize(String poolName, int maxActive, int readTimeoutInMillis, int db) {
        JedisPoolConfig config = new JedisPoolConfig();
        config.setMaxTotal(maxActive);
        JedisPool pool = new JedisPool(config, System.getProperty("cache.redis.host", "localhost"),
                Integer.getInteger("cache.redis.port", 6379), readTimeoutInMillis, null, db);
        JedisPool old = POOLS.put(poolName, pool);
        if (old != null) {
            old.close();
        }
    }

    public static Jedis getRedisConnection(String poolName) {
        JedisPool pool = POOLS.get(poolName);
        if (pool == null) {
            throw new IllegalStateException("Redis pool " + poolName + " is not initialized");
        }
        return pool.getResource();
    }

    public static Jedis getRedisConnection() {
        if (!POOLS.containsKey(DEFAULT_POOL)) {
            synchronized (POOLS) {
                if (!POOLS.containsKey(DEFAULT_POOL)) {
                    initialize(DEFAULT_POOL, 10, 2000, 0);
                }
            }
        }
        return getRedisConnection(DEFAULT_POOL);
    }

    public static void returnRedis(Jedis jedis) {
        if (jedis != null) {
            jedis.close();
        }
    }
}
