package com.zoho.waf.util;

import com.zoho.cache.cg.RedisConnectionPoolHandler;
import com.zoho.waf.agent.ratelimiter.server.RedisLuaScript;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisException;
import redis.clients.jedis.params.ScanParams;
import redis.clients.jedis.resps.ScanResult;

/**
 * Every operation borrows a pooled connection and returns it in finally on every path, including
 * early returns. JedisException is logged, then rethrown. When no connection can be had, a default
 * value is returned instead of throwing.
 */
public class RedisUtil
{
	/**
	 * Logger
	 */
	private static final Logger LOGGER = Logger.getLogger(RedisUtil.class.getName());

	/**
	 * The name to keep for PoolConnection which is used to create connection pool using that name
	 */
	private static final String POOL_NAME_PREFIX = "WAF_REDIS_DB_";

	/**
	 * The no of maximum active connectionwith redis
	 */
	private static final int MAX_ACTIVE_CONNECTION = 10;

	/**
	 * Read timeout of the connection pool
	 */
	private static final int READ_TIMEOUT = 200;

	/**
	 * RedisDBNumber for WAF
	 */
	public static final int WAF_SERVER_REDISDB_NUMBER = 1;

	/**
	 * RedisDBNumber for AMW
	 */
	public static final int AMW_REDISDB_NUMBER = 2;

	/**
	 * DBNumber vs PoolName Map
	 * 1-WAF_REDIS_DB_1, 2-WAF_REDIS_DB_2
	 */
	private static Map<Integer, String> dbVsPoolName = new HashMap<Integer, String>();

	/**
	 * Creating ConnectionPool for the given db index
	 *
	 * @param   db db id
	 */
	private static void initRedisConnectionPoolHandler(int db){
		String poolName = POOL_NAME_PREFIX + db;
		try {
			// The lock plus the second containsKey check means only the first caller for a db
			// creates its pool. Later callers skip initialize.
			synchronized(dbVsPoolName) {
				if(!dbVsPoolName.containsKey(db)) {
					RedisConnectionPoolHandler.initialize(poolName, MAX_ACTIVE_CONNECTION, READ_TIMEOUT, db);
					dbVsPoolName.put(db, poolName);
				}
			}
		}
		catch(Exception e) {
			// A failure leaves the db unmapped, so the next getConnection tries again to create
			// the pool.
			LOGGER.log(Level.SEVERE, "Exception in initializing redis connection pool handler for db ''{0}'' : {1}", new Object[]{db,e.getMessage()});
		}
	}
	/**
	 * Get Connection from connection pool for given db index
	 *
	 * @param   db db id
	 */
	private static Jedis getConnection(int db){
		Jedis jedis=null;
		try
		{
			// Pools are created lazily, on first use of each db index.
			if(!dbVsPoolName.containsKey(db)){
				initRedisConnectionPoolHandler(db);
			}
			jedis = RedisConnectionPoolHandler.getRedisConnection(dbVsPoolName.get(db));
		}
		catch(Exception e) {
			// Connection failures are logged and null is returned. Callers treat that as having no
			// connection.
			LOGGER.log(Level.SEVERE, "Exception in getting redis pool ''{0}'' connection : {1}", new Object[]{dbVsPoolName.get(db), e.getMessage()});
		}
		return jedis;
	}

	/**
	 * Get Connection of default connection pool
	 *
	 */
	private static Jedis getConnection(){
		Jedis jedis=null;
		try {
			// This uses the default pool, not a per-db one. getInfo and execute go through it.
			jedis = RedisConnectionPoolHandler.getRedisConnection();
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getting default redis pool connection : {0}", new Object[]{e.getMessage()});
		}
		return jedis;
	}

	/**
	 * Retrieves information about the running instance
	 */
	public static String getInfo()
	{
		Jedis jedis=null;
		String info=null;
		try
		{
			jedis = getConnection();
			if(!isValid(jedis)){
                return info;
            }
            info = jedis.info();
		}
		catch(JedisException e)
		{
			LOGGER.log(Level.SEVERE, "JedisException occurred while performing the operation ''INFO''. Error-msg: {0}", new Object[]{e.getMessage()});
			throw e;
		}
		finally
		{
			if(isValid(jedis)) {
				RedisConnectionPoolHandler.returnRedis(jedis);
			}
		}
		return info;
	}

	/**
	 * Get value of key
	 *
	 * @param   key key of the entry
	 * @param   db db id
	 */
	public static String getValue(String key, int db) throws JedisException
	{
		Jedis jedis=null;
		String value=null;

		try
		{
			jedis = getConnection(db);
			if(!isValid(jedis)){
                return value;
            }
            if(jedis.exists(key)){
                value = jedis.get(key);
            }
		}
		catch(JedisException e)
		{
			LOGGER.log(Level.SEVERE, "JedisException occurred while performing the operation ''GET''. Error-msg: {0}", new Object[]{e.getMessage()});
			throw e;
		}
		finally
		{
			if(isValid(jedis)) {
				RedisConnectionPoolHandler.returnRedis(jedis);
			}
		}
		return value;
	}

	/**
	 * Increment value of given key by given value
	 *
	 * @param   key key of the entry
	 * @param   incVal value to be added to given key
	 * @param   db db id
	 */
	public static long incrementAndGetValue(String key, long incVal, int db) throws JedisException
	{
		Jedis jedis=null;
		// -1 is returned when no connection is obtained.
		long value=-1;
		try
		{
			jedis = getConnection(db);
			if(!isValid(jedis)){
                return value;
            }
            value = jedis.incrBy(key,incVal);
		}
		catch(JedisException e)
		{
			LOGGER.log(Level.SEVERE, "JedisException occurred while performing the operation ''INCRBY''. Error-msg: {0}", new Object[]{e.getMessage()});
			throw e;
		}
		finally
		{
			if(isValid(jedis)) {
				RedisConnectionPoolHandler.returnRedis(jedis);
			}
		}
		return value;
	}

	/**
	 * Gives the keys matching with the given key pattern
	 *
	 * @param   key key - key pattern to match the keys
	 * @param   db db id
	 */
	public static Set<String> getKeys(String key, int db) throws JedisException
	{
		Jedis jedis=null;
		Set<String> value=new HashSet<>();
		// SCAN with a COUNT hint of 100 per call replaces a single KEYS call. key is a match
		// pattern, not an exact key.
		int SCAN_COUNT = 100;
		try
		{
			jedis = getConnection(db);
			if(!isValid(jedis)){
               return value;
            }

            ScanParams scanParams = new ScanParams().match(key).count(SCAN_COUNT);
            String cursor = ScanParams.SCAN_POINTER_START;
            ScanResult<String> scanResult;

            // The loop runs until the cursor comes back to the start, which is when the scan is
            // complete.
            do {
                scanResult = jedis.scan(cursor, scanParams);
                cursor = scanResult.getCursor();
                // SCAN may return a key more than once across calls, so a Set collects them.
                value.addAll(scanResult.getResult());
            } while (!scanResult.isCompleteIteration());
		}
		catch(JedisException e)
		{
			LOGGER.log(Level.SEVERE, "JedisException occurred while performing the operation ''KEYS''. Error-msg: {0}", new Object[]{e.getMessage()});
			throw e;
		}
		finally
		{
			if(isValid(jedis)) {
				RedisConnectionPoolHandler.returnRedis(jedis);
			}
		}
		return value;
	}

	/**
	 * Set the value to given key with expire time
	 *
	 * @param   key key of the entry
	 * @param   seconds time after which entry has to be expired(in seconds)
	 * @param   value value to be set
	 * @param   db db id
	 */
	public static void setValueWithExpireTimeInSeconds(String key, long seconds, String value, int db) throws JedisException
	{
		Jedis jedis=null;
		try
		{
			jedis = getConnection(db);
			if(!isValid(jedis)){
               return;
			}
			// seconds is a relative TTL. The value and the expiry are set in one command.
			jedis.setex(key,seconds,value);
		}
		catch(JedisException e)
		{
			LOGGER.log(Level.SEVERE, "JedisException occurred while performing the operation ''SETEX''. Error-msg: {0}", new Object[]{e.getMessage()});
			throw e;
		}
		finally
		{
			if(isValid(jedis)) {
				RedisConnectionPoolHandler.returnRedis(jedis);
			}
		}
	}

	/**
	 * Set expiry time for given key
	 *
	 * @param   key key of the entry
	 * @param   millsec time after which entry has to be expired(in millisec)
	 * @param   db db id
	 */
	public static void setExpireTime(String key, long millsec, int db) throws JedisException
	{
		Jedis jedis=null;
		try
		{
			jedis = getConnection(db);
			if(!isValid(jedis)){
               return;
			}
			// millsec is relative to now, in milliseconds.
			jedis.pexpire(key,millsec);
		}
		catch(JedisException e)
		{
			LOGGER.log(Level.SEVERE, "JedisException occurred while performing the operation ''PEXPIREAT''. Error-msg: {0}", new Object[]{e.getMessage()});
			throw e;
		}
		finally
		{
			if(isValid(jedis)) {
				RedisConnectionPoolHandler.returnRedis(jedis);
			}
		}
	}

	/**
	 * Gives time to left to expire the entry
	 *
	 * @param   key key of the entry
	 * @param   db db id
	 */
	public static Long getExpiryTime(String key, int db) throws JedisException
	{
		Jedis jedis=null;
		try
		{
			jedis = getConnection(db);
			// TTL is in seconds. -1 comes back for a missing key or no connection, and Redis also
			// reports -1 for a key without expiry.
			if(isValid(jedis) && jedis.exists(key)){
                return jedis.ttl(key);
            }
		}
		catch(JedisException e)
		{
			LOGGER.log(Level.SEVERE, "JedisException occurred while performing the operation ''TTL''. Error-msg: {0}", new Object[]{e.getMessage()});
			throw e;
		}
		finally
		{
			if(isValid(jedis)) {
				RedisConnectionPoolHandler.returnRedis(jedis);
			}
		}
		return -1L;
	}

	/**
	 * Delete the entry
	 *
	 * @param   key key of the entry
	 * @param   db db id
	 */
	public static Long deleteValue(String key, int db) throws JedisException
	{
		Jedis jedis=null;
		Long response = 0L;
		try
		{
			jedis = getConnection(db);
			if(isValid(jedis)){
			    // The response counts removed keys. It is 0 when the key is absent or no
			    // connection was obtained.
			    response = jedis.del(key);
			    LOGGER.log(Level.INFO, "key : {0} , delete response : {1}", new Object[]{key,response});
            }
		}
		catch(JedisException e)
		{
			LOGGER.log(Level.SEVERE, "JedisException occurred while performing the operation ''DEL''. Error-msg: {0}", new Object[]{e.getMessage()});
			throw e;
		}
		finally
		{
			if(isValid(jedis)) {
				RedisConnectionPoolHandler.returnRedis(jedis);
			}
		}
		return response;
	}

	/**
	 * Executes a script inside server using sha1.
	 *
	 * @param redisLuaScript The scriptInfo which includes the script and sha1 to execute.
	 * @param keyCount        number of keys to execute on
	 * @param params          other parameters to execute on
	 * @param db db id
     */
	public static Object evalSHA(RedisLuaScript redisLuaScript, int keyCount, String[] params, int db) throws JedisException {
		if(redisLuaScript==null)
		{
			LOGGER.log(Level.WARNING,"Null Lua script not sent to Redis");
			return null;
		}
		Jedis jedis=null;
		Object info=null;
		try
		{
			jedis = getConnection(db);
			// No connection, or no hash for the script, yields null without running anything.
			if(!isValid(jedis)||redisLuaScript.getScriptSha1Hash(jedis) == null){
                return info;
            }
			// The first keyCount entries of params are the keys, and the rest are arguments.
			info=jedis.evalsha(redisLuaScript.getScriptSha1Hash(jedis),keyCount,params);
		}
		catch(JedisException e)
		{
			LOGGER.log(Level.SEVERE, "JedisException occurred while performing the operation ''evalsha''. Error-msg: {0}", new Object[]{e.getMessage()});
			throw e;
		}
		finally
		{
			if(isValid(jedis)) {
				RedisConnectionPoolHandler.returnRedis(jedis);
			}
		}
		return info;
	}

	/**
	 * Executes a script inside server using sha1.
	 *
	 * @param redisLuaScript The scriptInfo which includes the script and sha1 to execute.
	 * @param keys             keys to execute on
	 * @param arguments        other arguments to execute on
	 * @param db db id
	 */
	public static Object evalSHA(RedisLuaScript redisLuaScript, List<String> keys, List<String> arguments, int db) throws JedisException {
		if(redisLuaScript==null)
		{
			LOGGER.log(Level.WARNING,"Null Lua script not sent to Redis");
			return null;
		}
		Jedis jedis=null;
		Object info=null;
		try
		{
			jedis = getConnection(db);
			if(!isValid(jedis)||redisLuaScript.getScriptSha1Hash(jedis) == null){
                return info;
            }
			info=jedis.evalsha(redisLuaScript.getScriptSha1Hash(jedis), keys, arguments);
		}
		catch(JedisException e)
		{
			LOGGER.log(Level.SEVERE, "JedisException occurred while performing the operation ''evalsha''. Error-msg: {0}", new Object[]{e.getMessage()});
			throw e;
		}
		finally
		{
			if(isValid(jedis)) {
				RedisConnectionPoolHandler.returnRedis(jedis);
			}
		}
		return info;
	}

	/**
	 * Get hmap for the given key
	 *
	 * @param key key of the entry
	 * @param db db id
	 * @return map values for key
	 */
	public static Map<String, String> getDataMap(String key , int db) throws JedisException
	{
		// A null key returns null without borrowing a connection.
		if(key==null) {
			LOGGER.log(Level.WARNING,"Null key not sent to Redis");
			return null;
		}
		Jedis jedis=null;
		try
		{
			jedis = getConnection(db);
			if(!isValid(jedis)) {
				return null;
			}
			// A missing key gives an empty map from HGETALL. Null means no connection.
			return jedis.hgetAll(key);
		}
		catch(JedisException e)
		{
			LOGGER.log(Level.SEVERE, "JedisException occurred while performing the operation ''HGETALL''. Error-msg: {0}", new Object[]{e.getMessage()});
			throw e;
		}
		finally
		{
			if(isValid(jedis)) {
				RedisConnectionPoolHandler.returnRedis(jedis);
			}
		}
	}

	/**
	 * Checks whether the given input is valid
     *
     * @param object object obj
     * @return boolean
     */
	protected static boolean isValid(Object object){
		// Null, the string "null" and "" are all invalid. This gates each call and also decides
		// whether a connection is returned.
		return object!=null && !object.equals("null") && !object.equals("");
	}

	/**
	 * Executes the consumer provided function
	 *
	 * @param function function to be executed
	 */
	public static void execute(Consumer<Jedis> function) {
		Jedis jedis=null;
		try
		{
			jedis = getConnection();
			if(isValid(jedis)) {
				// The function runs on a default-pool connection. Only JedisException is logged,
				// but the connection is returned whatever the function throws.
				function.accept(jedis);
			}
		}
		catch(JedisException e)
		{
			LOGGER.log(Level.SEVERE, "JedisException occurred while performing the operation of consumer. Error-msg: {0}", new Object[]{e.getMessage()});
			throw e;
		}
		finally
		{
			if(isValid(jedis)) {
				RedisConnectionPoolHandler.returnRedis(jedis);
			}
		}
	}
}
