// Stand-in for the Zoho security cache configuration: which Redis pool (and database) a rate-limit window uses.
package com.zoho.security.cache;

import com.zoho.cache.cg.RedisConnectionPoolHandler;

public class CacheConfiguration {

    private final String poolName;

    public CacheConfiguration(String poolName, int maxActive, int readTimeoutInMillis, int db) {
        this.poolName = poolName;
        RedisConnectionPoolHandler.initialize(poolName, maxActive, readTimeoutInMillis, db);
    }

    public String getPoolName() {
        return poolName;
    }
}
