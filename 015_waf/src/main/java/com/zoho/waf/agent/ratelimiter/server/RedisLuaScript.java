/*
 * Names a Lua script resource and caches the SHA1 hash that Redis returns when the script is
 * loaded, so callers can run the script by hash. The shared static instances give one cached hash
 * per script for the whole process.
 */
package com.zoho.waf.agent.ratelimiter.server;

import com.zoho.waf.core.util.StreamUtil;
import com.zoho.waf.util.WAFCommonUtil;

import redis.clients.jedis.Jedis;

public class RedisLuaScript {

    public final static RedisLuaScript ROLLING_WINDOW_VALIDATOR_SCRIPT_PATH =  new RedisLuaScript("lua/RollingWindowValidatorScript.lua");
    public final static RedisLuaScript SLIDING_WINDOW_VALIDATION_SCRIPT_PATH =  new RedisLuaScript("lua/SlidingWindowValidatorScript.lua");
    public final static RedisLuaScript LIVE_WINDOW_ACCESS_ENTER_HANDLER_SCRIPT_PATH =  new RedisLuaScript("lua/LiveWindowAccessEnterHandlerScript.lua");
    public final static RedisLuaScript LIVE_WINDOW_ACCESS_EXIT_HANDLER_SCRIPT_PATH =  new RedisLuaScript("lua/LiveWindowAccessExitHandlerScript.lua");
    public final static RedisLuaScript LIVE_WINDOW_APP_SERVER_COUNT_CLEANER_SCRIPT_PATH =  new RedisLuaScript("lua/LiveWindowAppServerCountCleanerScript.lua");

    private String path;

    public RedisLuaScript(String path){
        this.path = path;
    }

    /**
     * Stays null until getScriptSha1Hash(Jedis) first loads the script; the no-argument getter and
     * toString report whatever is cached.
     */
    private String scriptSha1Hash = null;

    public String getScriptSha1Hash(){
        return scriptSha1Hash;
    }

    public String getScriptSha1Hash(Jedis jedis){
        // Loads the script when no hash is cached yet or when Redis no longer knows the cached
        // hash. The resource is read and trimmed, and scriptLoad returns the new hash to store.
        if(scriptSha1Hash == null || !jedis.scriptExists(scriptSha1Hash)){
            String script = StreamUtil.convertInputStreamAsStringWithTrim(WAFCommonUtil.getResourceAsStream(RedisLuaScript.class, path));
            scriptSha1Hash = jedis.scriptLoad(script);
        }
        return scriptSha1Hash;
    }

    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("ScriptSha1Hash: \"");
        strBuilder.append(scriptSha1Hash);
        strBuilder.append("\"");
        return strBuilder.append(".").toString();
    }
}
