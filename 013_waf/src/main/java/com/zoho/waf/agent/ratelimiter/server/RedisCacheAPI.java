package com.zoho.waf.agent.ratelimiter.server;

import com.zoho.cache.cg.RedisPoolConfig;
import com.zoho.waf.util.RedisUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisException;

/**
 * Every operation borrows one connection and hands it back in a finally block, so a failing
 * command still returns it. The pool it goes back to must be the one it came from.
 */
public class RedisCacheAPI {
	private static final Logger LOGGER = Logger.getLogger(RedisCacheAPI.class.getName());
	/**
	 * Keyed by db number alone: the first pool name registered for a db serves every later
	 * configuration with that db, whatever its pool name or category.
	 */
	private static Map<Integer, String> dbVsPoolName = new HashMap<Integer, String>();
	/**
	 * Keyed by the composite pool_category_shard_db name; the value is the category.
	 */
	private static Map<String, String> poolNameVsCategory = new HashMap<String, String>();
	/** 
	 * Establishes the pooled connection to be used later based on the passed cache settings.
	 * @param cacheConfiguration  A combined ratelimit and category config instance. 
	 * @return Jedis - Returns redis jedis object.
	 */
	public static Jedis getConnection(CacheConfiguration cacheConfiguration) {
		Jedis jedis = null;
		// Both flags must be set to use the shard and db pools below; otherwise the connection
		// comes from the local pool handler. returnRedis tests the same pair, so the two must stay
		// in step.
		if(cacheConfiguration.isSasDependant() && cacheConfiguration.isAppTeamCluster()) {
			jedis = getJedisConnection(jedis,cacheConfiguration);
		}else {
			jedis = RedisConnectionPoolHandler.getJedisConnection(jedis,cacheConfiguration);
		}
		return jedis;
	}
	
	/**
	 * Returns the used jedis object back to the pool.
	 * @param jedis  A jedis instance borrowed from pool. 
	 * @param cacheConfiguration  A combined ratelimit and category config instance.
	 */
	private static void returnRedis(Jedis jedis,CacheConfiguration cacheConfiguration) {
		// Must mirror the test in getConnection, or a connection would be handed to a pool that
		// did not lend it.
		if(cacheConfiguration.isSasDependant() && cacheConfiguration.isAppTeamCluster()) {
			com.zoho.cache.cg.RedisConnectionPoolHandler.returnRedis(jedis);
		}else {
			RedisConnectionPoolHandler.returnJedisObjToPool(jedis, cacheConfiguration);
		}
	}
	
	/** 
	 * In case of sas_dependent cluster , get the shard and db level based jedis pools, and the connections.
	 * @param jedis  A jedis instance is initialized with null here.
	 * @param cacheConfiguration  A combined ratelimit and category config instance. 
	 * @return Jedis - Returns redis jedis object.
	 */
	private static Jedis getJedisConnection(Jedis jedis,CacheConfiguration cacheConfiguration) {
		// Shard 0 selects the unsharded pool looked up by db; any other value gets its own pool
		// per pool name, category, shard and db.
		if(cacheConfiguration.getShard() != 0) {
			// For pool name "rl", category "ip", shard 2 and db 5 this gives "rl_ip_2_5".
			String poolCategoryShardDbName = cacheConfiguration.getPoolName() + "_" + cacheConfiguration.getCategory() + "_" + cacheConfiguration.getShard() + "_" + cacheConfiguration.getDb(); 
			try {
				// The unlocked check is the fast path; initRedisCategoryPoolName checks again
				// under the lock.
				if(!poolNameVsCategory.containsKey(poolCategoryShardDbName)) {
	                   initRedisCategoryPoolName(poolCategoryShardDbName,cacheConfiguration);
	            }
				jedis = com.zoho.cache.cg.RedisConnectionPoolHandler.getRedisConnection(poolCategoryShardDbName,cacheConfiguration.getShard());
			}catch(Exception exp) {
				LOGGER.log(Level.SEVERE, "Exception in getting redis pool ''{0}'' connection. Category : {1}. Shard : {2}. Error-msg: {3}", new Object[]{poolCategoryShardDbName,cacheConfiguration.getCategory(),cacheConfiguration.getShard(),exp.getMessage()});
			}
		}else {
			// The same example without a shard gives "rl_ip_5", although the lookup below goes by
			// db only.
			String poolCategoryDbName = cacheConfiguration.getPoolName() + "_" + cacheConfiguration.getCategory() + "_" + cacheConfiguration.getDb();
			try {
				if(!dbVsPoolName.containsKey(cacheConfiguration.getDb())) {
					initRedisConnectionPoolHandler(poolCategoryDbName,cacheConfiguration);
				}
				jedis = com.zoho.cache.cg.RedisConnectionPoolHandler.getRedisConnection(dbVsPoolName.get(cacheConfiguration.getDb()));
			}catch(Exception exp) {
				LOGGER.log(Level.SEVERE, "Exception in getting redis pool ''{0}'' connection. Db : {1}. Error-msg: {2}", new Object[]{poolCategoryDbName,cacheConfiguration.getDb(),exp.getMessage()});
			}
		}
		return jedis;
	}
	
	
	/** 
	 * In case of sas_dependent cluster, initializes jedis pool based on a primary db of an RateCacheCategory.
	 * @param poolName  The attribute value to identify and focus on a particular initialized pool.
	 * @param cacheConfiguration  A combined ratelimit and category config instance.
	 */
	private static void initRedisConnectionPoolHandler(String poolName,CacheConfiguration cacheConfiguration) {
		try {
			synchronized (dbVsPoolName) {
				// Checking again under the lock keeps concurrent first callers from initializing
				// the same pool twice. The db is recorded only after initialize succeeds, so a
				// failure leaves it unregistered and the next call tries again.
				if(!dbVsPoolName.containsKey(cacheConfiguration.getDb())) {
					com.zoho.cache.cg.RedisConnectionPoolHandler.initialize(poolName, cacheConfiguration.getMaxTotal(), cacheConfiguration.getReadTimeoutInMilliSeconds(), cacheConfiguration.getDb(), cacheConfiguration.getConnectionTimeoutInMilliSeconds(), cacheConfiguration.getMaxWaitTimeinMilliSeconds());
					dbVsPoolName.put(cacheConfiguration.getDb(), poolName);
				}
			}
		} catch(Exception exp) {
			// Only logged; the caller goes on to look up the pool regardless.
			LOGGER.log(Level.SEVERE, "Exception in initializing redis connection pool handler for db ''{0}'' : {1}", new Object[]{cacheConfiguration.getDb(),exp.getMessage()});
		}
	}
	
	/** 
	 * In case of sas_dependent cluster, initializes jedis categoryPoolName & db based pools.
	 * @param poolName  The attribute value to identify and focus on a particular initialized pool.
	 * @param cacheConfiguration  A combined ratelimit and category config instance.
	 */
	private static void initRedisCategoryPoolName(String poolName,CacheConfiguration cacheConfiguration) {
		try {
			synchronized(poolNameVsCategory) {
				// Same double check as for the db map; the name is recorded only after the
				// category pool has been set up, so a failed attempt is retried on the next call.
				if(!poolNameVsCategory.containsKey(poolName)) {
					RedisPoolConfig poolConfig = new RedisPoolConfig(cacheConfiguration.getDb(), cacheConfiguration.getMaxTotal(), cacheConfiguration.getReadTimeoutInMilliSeconds(), cacheConfiguration.getConnectionTimeoutInMilliSeconds(), cacheConfiguration.getMaxWaitTimeinMilliSeconds());
					com.zoho.cache.cg.RedisConnectionPoolHandler.initCategoryPoolname(poolName, cacheConfiguration.getCategory(), poolConfig);
					poolNameVsCategory.put(poolName,cacheConfiguration.getCategory());
				}
			}
		} catch(Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception in initializing redis connection pool handler for category ''{0}'' and poolName ''{1}'': {2}", new Object[]{cacheConfiguration.getCategory(),poolName,exp.getMessage()});
		}
	}
	
	/**
	 * Pings the redis server.
	 * @param cacheConfiguration Required Settings Information.
	 * @return String - Returns the ping reply.
	 * @throws JedisException
	 */
	public static String ping(CacheConfiguration cacheConfiguration) throws JedisException {
		Jedis jedis = getConnection(cacheConfiguration);
		try {
			return RedisUtil.ping(jedis);
		} finally {
			// Runs even when the command throws or the borrowed connection is null.
			returnRedis(jedis,cacheConfiguration);
		}
	}
	
	/** 
	 * Set the string value as value of the key and the expireTimeInSeconds as expire time in redis.
	 * @param key  A given key for referring a particular value among DB.
	 * @param value  An associated value used to refer the usage context of a particular ip or user.
	 * @param expireTimeInSeconds  TTL to be set in seconds.
	 * @param cacheConfiguration A combined ratelimit and category config instance.
     * @throws JedisException
	 */
	protected static void setValueWithExpireTimeInSeconds(String key, String value, long expireTimeInSeconds, CacheConfiguration cacheConfiguration) throws JedisException {
		Jedis jedis = getConnection(cacheConfiguration);
		try {
			// RedisUtil takes the expiry before the value, the reverse of this method's parameter
			// order.
			RedisUtil.setValueWithExpireTimeInSeconds(key, expireTimeInSeconds, value, jedis);
		} finally {
			returnRedis(jedis,cacheConfiguration);
		}
	}
	
	/** 
	 * Get the value of the key as string.
	 * @param key  A given key for referring a particular value among DB.
	 * @param cacheConfiguration  A combined ratelimit and category config instance.
	 * @return String - Returns value of the key as string.
	 * @throws JedisException
	 */
	protected static String getValue(String key,CacheConfiguration cacheConfiguration) throws JedisException {
		Jedis jedis = getConnection(cacheConfiguration);
		try {
			return RedisUtil.getValue(key, jedis);
		} finally {
			returnRedis(jedis,cacheConfiguration);
		}
	}
	
	/** 
	 * Delete the key from Redis.
	 * @param key  A given key for referring a particular value from DB.
	 * @param cacheConfiguration  A combined ratelimit and category config instance.
	 * @throws JedisException
	 */
	protected static void deleteValue(String key,CacheConfiguration cacheConfiguration) throws JedisException {
		Jedis jedis = getConnection(cacheConfiguration);
		try {
			RedisUtil.deleteValue(key, jedis);
		} finally {
			returnRedis(jedis,cacheConfiguration);
		}
	}
	
	/** 
	 * Increment the value of the key by the given count. Set 0 as initial value if there is no value set already.
	 * @param key  Key for referring a particular value among DB.
	 * @param count  Value to be incremented and get it.
	 * @param cacheConfiguration  A combined ratelimit and category config instance.
	 * @return Returns incremented long value.
	 * @throws JedisException
	 */
	protected static long incrementAndGetValue(String key, long count,CacheConfiguration cacheConfiguration) throws JedisException {
		Jedis jedis = getConnection(cacheConfiguration);
		try {
			return RedisUtil.incrementAndGetValue(key, count, jedis);
		} finally {
			returnRedis(jedis,cacheConfiguration);
		}
	}
	
	/** 
	 * Set the expire time for a given key in redis in milliseconds.
	 * @param key  A given key for referring a particular value among DB.
	 * @param expireTimeInMilliSeconds  TTL to be set in milliseconds.
	 * @param cacheConfiguration  A combined ratelimit and category config instance.
	 * @throws JedisException
	 */
	protected static void setExpireTime(String key, long expireTimeInMilliSeconds,CacheConfiguration cacheConfiguration) throws JedisException {
		Jedis jedis = getConnection(cacheConfiguration);
		try {
			RedisUtil.setExpireTime(key, expireTimeInMilliSeconds, jedis);
		} finally {
			returnRedis(jedis,cacheConfiguration);
		}
	}

	/** 
	 * Execute lua script based on given redis lua script instance.
	 * @param luaScript  A pre uploaded Lua script. 
	 * @param keyCount  Key count.
	 * @param params  A set of parameters to be transferred to Redis as part of eval operation.
	 * @param cacheConfiguration  A combined ratelimit and category config instance.
	 * @return Object - Returns object.
	 * @throws JedisException
	 */
	protected static Object evalSHA(RedisLuaScript luaScript, int keyCount, String[] params,CacheConfiguration cacheConfiguration) throws JedisException {
		// By EVALSHA rules the first keyCount entries of params are keys and the rest are
		// arguments.
		Jedis jedis = getConnection(cacheConfiguration);
		try {
			return RedisUtil.evalSHA(luaScript, keyCount, params, jedis);
		} finally {
			returnRedis(jedis,cacheConfiguration);
		}
	}
	
	/** 
	 * Execute lua script based on given redis lua script instance - using passed list of keys and arguments.
	 * @param luaScript  A pre uploaded Lua script. 
	 * @param keys  List of keys to be transferred to Redis as part of eval operation.
	 * @param args  List of parameters to be transferred to Redis as part of eval operation.
	 * @param cacheConfiguration  A combined ratelimit and category config instance.
	 * @return Object - Returns object.
	 * @throws JedisException
	 */
	protected static Object evalSHA(RedisLuaScript luaScript, List<String> keys, List<String> args,CacheConfiguration cacheConfiguration) throws JedisException {
		// Keys and arguments travel as separate lists here, so no key count is needed.
		Jedis jedis = getConnection(cacheConfiguration);
		try {
			return RedisUtil.evalSHA(luaScript, keys, args, jedis);
		} finally {
			returnRedis(jedis,cacheConfiguration);
		}
	}
	
	/** 
	 * Get the map out of the hash stored in Redis by the key.
	 * @param key  Key for referring a particular hash among DB.
	 * @param cacheConfiguration  A combined ratelimit and category config instance.
	 * @return Returns the map value got by hgetall command.
	 * @throws JedisException
	 */
	protected static Map<String, String> getDataMap(String key,CacheConfiguration cacheConfiguration) throws JedisException {
		Jedis jedis = getConnection(cacheConfiguration);
		try {
			return RedisUtil.getDataMap(key, jedis);
		} finally {
			returnRedis(jedis,cacheConfiguration);
		}
	}
}
