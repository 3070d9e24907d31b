/*
 * String pieces used to build the Redis key and map names for the rate-limit windows.
 */
package com.zoho.waf.agent.ratelimiter.server;

public class CacheConstants {

    public static final String THROTTLES_LOCK_KEY_SUFFIX = "l";

    public static final String LIVE_WINDOW_SERVICE_MAP_ID_PREFIX = "LW_SM";
    public static final String LIVE_WINDOW_SERVICE_APP_MAP_ID_PREFIX = "LW_SAM";
}
