/*
 * Thin static wrappers that forward each Redis operation to RedisUtil, always appending the fixed
 * trailing argument 1. The window classes in this package reach Redis only through these protected
 * methods. Every method lets a JedisException propagate to its caller.
 */
package com.zoho.waf.agent.ratelimiter.server;

import com.zoho.waf.util.RedisUtil;

import java.util.List;
import java.util.Map;

import redis.clients.jedis.exceptions.JedisException;

public class RedisCacheAPI {

    protected static void setValueWithExpireTimeInSeconds(String key, String value, long expireTimeInSeconds) throws JedisException {
        RedisUtil.setValueWithExpireTimeInSeconds(key, expireTimeInSeconds, value, 1);
    }

    protected static String getValue(String key) throws JedisException {
        return RedisUtil.getValue(key, 1);
    }

    protected static void deleteValue(String key) throws JedisException {
        RedisUtil.deleteValue(key, 1);
    }

    protected static long incrementAndGetValue(String key, long count) throws JedisException {
        return RedisUtil.incrementAndGetValue(key, count, 1);
    }

    /**
     * The expiry here is in milliseconds, unlike setValueWithExpireTimeInSeconds;
     * ServerFixedWindow passes the time left until its window ends.
     */
    protected static void setExpireTime(String key, long expireTimeInMilliSeconds) throws JedisException {
        RedisUtil.setExpireTime(key, expireTimeInMilliSeconds, 1);
    }

    protected static Object evalSHA(RedisLuaScript luaScriptInfo, int keyCount, String[] params) throws JedisException {
        return RedisUtil.evalSHA(luaScriptInfo, keyCount, params, 1);
    }

    /**
     * List form used by ServerRollingWindow, which keeps script keys and script arguments in
     * separate lists.
     */
    protected static Object evalSHA(RedisLuaScript luaScriptInfo, List<String> keys, List<String> argss) throws JedisException {
        return RedisUtil.evalSHA(luaScriptInfo, keys, argss, 1);
    }

    protected static Map<String, String> getDataMap(String key) throws JedisException {
        return RedisUtil.getDataMap(key, 1);
    }

}
