// Stand-in for the Zoho security cache constants: the Redis pools of the rate-limit windows.
package com.zoho.security.cache;

public class CacheConstants {

    public enum PoolNames {
        FIXED, SLIDING, ROLLING, LIVE
    }
}
