/*
 * Keeps rate-limit window objects in caches keyed by a request rate-limit key. There is one cache
 * per window type for agent-side window lists and one per type for server-scope windows.
 * processRequest reads the agent list for a key and, when it is absent or empty, builds one window
 * per rule in the protection rule's map, then reads the cache again. The server getters check the
 * cache chosen by the rule's window type first, and only build and store a server window when
 * nothing is cached there. Agent lists are created by the cache's get-with-mapping call, and each
 * addition to a list runs while holding that list's monitor.
 */
package com.zoho.waf.agent.ratelimiter;

import com.github.benmanes.caffeine.cache.Cache;
import com.zoho.waf.agent.ratelimiter.agent.AgentFixedWindow;
import com.zoho.waf.agent.ratelimiter.agent.AgentLiveWindow;
import com.zoho.waf.agent.ratelimiter.agent.AgentRollingWindow;
import com.zoho.waf.agent.ratelimiter.agent.AgentRollingWindowHipLock;
import com.zoho.waf.agent.ratelimiter.agent.AgentRollingWindowProgressiveLock;
import com.zoho.waf.agent.ratelimiter.agent.AgentSlidingWindow;
import com.zoho.waf.agent.ratelimiter.server.ServerFixedWindow;
import com.zoho.waf.agent.ratelimiter.server.ServerLiveWindow;
import com.zoho.waf.agent.ratelimiter.server.ServerRollingWindow;
import com.zoho.waf.agent.ratelimiter.server.ServerScopeWindow;
import com.zoho.waf.agent.ratelimiter.server.ServerSlidingWindow;
import com.zoho.waf.api.protection.RateLimitProtectionRule;
import com.zoho.waf.api.protection.rateLimitRule.RateLimitRule;
import com.zoho.waf.api.protection.rateLimitRule.RollingWindowRateLimitRule;
import com.zoho.waf.util.cache.CacheManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public class WindowManager {

    /**
     * Agent-side caches map a key to a list of windows, one cache per window type; a list holds
     * several windows for the key, told apart by duration.
     */
    private static final Cache<String, List<Window>> APPSERVER_FIXED_THROTTLES_CACHE = CacheManager.createCache("AppserverFixedThrottles");
    private static final Cache<String, List<Window>> APPSERVER_SLIDING_THROTTLES_CACHE = CacheManager.createCache("AppserverSlidingThrottles");
    private static final Cache<String, List<Window>> APPSERVER_ROLLING_THROTTLES_CACHE = CacheManager.createCache("AppserverRollingThrottles");
    private static final Cache<String, List<Window>> APPSERVER_LIVE_THROTTLES_CACHE = CacheManager.createCache("AppserverLiveThrottles");
    
    /**
     * Server-scope caches hold one window per key; storing a window replaces any entry already
     * under that key.
     */
    private static final Cache<String, ServerScopeWindow> SERVICE_FIXED_THROTTLES_CACHE = CacheManager.createCache("ServiceFixedThrottles");
    private static final Cache<String, ServerScopeWindow> SERVICE_SLIDING_THROTTLES_CACHE = CacheManager.createCache("ServiceSlidingThrottles");
    private static final Cache<String, ServerScopeWindow> SERVICE_ROLLING_THROTTLES_CACHE = CacheManager.createCache("ServiceRollingThrottles");
    private static final Cache<String, ServerScopeWindow> SERVICE_LIVE_THROTTLES_CACHE = CacheManager.createCache("ServiceLiveThrottles");

    /**
     * Gets or creates the key's list, builds the candidate, and adds it only when no TimedWindow
     * already in the list has the same duration; in that case the existing window is returned and
     * the candidate is dropped. Scanning and adding under the list's monitor makes them one step,
     * so two threads building the same rule cannot both add it. A null from the supplier adds
     * nothing, but the empty list created by the get call stays cached.
     */
    private static Window addWindowToCache(Cache<String, List<Window>> cache, String key, Supplier<Window> newWindowFn) {
        List<Window> windows = cache.get(key, k -> new CopyOnWriteArrayList<>());
        Window newWindow = newWindowFn.get();
        if(newWindow != null) {
            synchronized(windows) {
                for(Window window : windows) {
                    if(window instanceof TimedWindow) {
                        // For example, with a 60000 ms window already listed, a second 60000 ms
                        // candidate returns the first one, while a 3600000 ms candidate is
                        // appended.
                        if(((TimedWindow)window).getDuration()==((TimedWindow)newWindow).getDuration())
                            return window;
                    }
                }
                windows.add(newWindow);
            }
            return newWindow;
        }
        return null;
    }

    /**
     * Stores the window under the key unconditionally and returns it; null input stores nothing
     * and returns null.
     */
    private static ServerScopeWindow addWindowToCache(Cache<String, ServerScopeWindow> cache, String requestRateLimitKey, ServerScopeWindow serverScopeWindow) throws Exception {
        if(serverScopeWindow != null) {
            cache.put(requestRateLimitKey, serverScopeWindow);
            return serverScopeWindow;
        }
        return null;
    }
    
    /**
     * Returns the agent windows for the key, building them on first use. Rules are offered in the
     * TreeMap's ascending key order, so when one thread builds the list it follows that order,
     * minus any rule whose duration is already present.
     */
    public static List<Window> processRequest(String requestRateLimitKey, RateLimitProtectionRule rateLimitProtectionRule) {
        RateLimitProtectionRule.Scope scope = rateLimitProtectionRule.getScope();
        RateLimitProtectionRule.WindowType type = rateLimitProtectionRule.getWindow();
        TreeMap<Integer, RateLimitRule> rateLimitRuleMap = rateLimitProtectionRule.getRateLimitRuleMap();

        List<Window> windows = getCachedAgentWindow(scope, type, requestRateLimitKey);

        // The isEmpty test also catches a list left empty because no window was built for it.
        if(windows == null || windows.isEmpty()) {
            for(RateLimitRule rateLimitRule : rateLimitRuleMap.values())
                addWindowToCache(scope, type, requestRateLimitKey, rateLimitRule);
            
            // Reads again so the caller gets the list as cached, including windows another thread
            // added meanwhile.
            windows = getCachedAgentWindow(scope, type, requestRateLimitKey);
        }
        
        return windows;
    }

    /**
     * Returns the cached server window for the key and the rule's window type, or builds and
     * stores a new one. The lookup and the store are separate steps, and the store replaces
     * whatever is under the key.
     */
    public static ServerScopeWindow getServerWindowInstance(String requestRateLimitKey, RateLimitProtectionRule rateLimitProtectionRule) throws Exception {
        ServerScopeWindow serverScopeWindow = getCachedServerWindow(requestRateLimitKey, rateLimitProtectionRule);

        if(serverScopeWindow == null)
            return addWindowToCache(requestRateLimitKey, rateLimitProtectionRule);
        
        return serverScopeWindow;
    }

    /**
     * Looks up through the cache chosen by the rule's window type, but on a miss always builds a
     * ServerLiveWindow from the service and app-server ids and stores it in the live cache.
     */
    public static ServerScopeWindow getServerLiveWindowInstance(String serviceID, String appServerID, String requestRateLimitKey, RateLimitProtectionRule rateLimitProtectionRule) throws Exception {
        ServerScopeWindow serverScopeWindow = getCachedServerWindow(requestRateLimitKey, rateLimitProtectionRule);

        if(serverScopeWindow == null)
            return addWindowToCache(SERVICE_LIVE_THROTTLES_CACHE, requestRateLimitKey, new ServerLiveWindow(serviceID, appServerID, requestRateLimitKey, rateLimitProtectionRule));
        
        return serverScopeWindow;
    }

    /**
     * Picks the agent cache and window class from the window type. The supplier is only called by
     * the generic overload, after the key's list exists.
     */
    private static Window addWindowToCache(
        RateLimitProtectionRule.Scope scope, 
        RateLimitProtectionRule.WindowType type, 
        String key, 
        RateLimitRule rateLimitRule
    ) {
        switch(type) {
            case FIXED:
                return addWindowToCache(APPSERVER_FIXED_THROTTLES_CACHE, key, () -> new AgentFixedWindow(rateLimitRule));
            case SLIDING:
                return addWindowToCache(APPSERVER_SLIDING_THROTTLES_CACHE, key, () -> new AgentSlidingWindow(rateLimitRule));
            case ROLLING:
                // A ROLLING rule must be a RollingWindowRateLimitRule or the cast throws. A HIP
                // lock type is chosen first; otherwise a watch time other than -1 selects the
                // progressive lock, and -1 gives a plain rolling window. All three share the
                // rolling cache.
                RollingWindowRateLimitRule rollingWindowRateLimitRule = (RollingWindowRateLimitRule)rateLimitRule;
                if(rollingWindowRateLimitRule.getLockType() == RateLimitRule.LockType.HIP) {
                    return addWindowToCache(APPSERVER_ROLLING_THROTTLES_CACHE, key, () -> new AgentRollingWindowHipLock(rollingWindowRateLimitRule));
                } else if(rollingWindowRateLimitRule.getWatchTime() != -1) {
                    return addWindowToCache(APPSERVER_ROLLING_THROTTLES_CACHE, key, () -> new AgentRollingWindowProgressiveLock(rollingWindowRateLimitRule));
                }
                return addWindowToCache(APPSERVER_ROLLING_THROTTLES_CACHE, key, () -> new AgentRollingWindow(rollingWindowRateLimitRule));
            case LIVE:
                return addWindowToCache(APPSERVER_LIVE_THROTTLES_CACHE, key, () -> new AgentLiveWindow(rateLimitRule));
            default:
                return null;
        }
    }

    /**
     * Reads the agent list for the type without creating one; it returns null when nothing is
     * cached for the key.
     */
    private static List<Window> getCachedAgentWindow(
        RateLimitProtectionRule.Scope scope, 
        RateLimitProtectionRule.WindowType type, 
        String key
    ) {
        switch(type) {
            case FIXED:
                return APPSERVER_FIXED_THROTTLES_CACHE.getIfPresent(key);
            case SLIDING:
                return APPSERVER_SLIDING_THROTTLES_CACHE.getIfPresent(key);
            case ROLLING:
                return APPSERVER_ROLLING_THROTTLES_CACHE.getIfPresent(key);
            case LIVE:
                return APPSERVER_LIVE_THROTTLES_CACHE.getIfPresent(key);
            default:
                return null;
        }
    }

    /**
     * Builds the server window for the rule's type and stores it; a type with no case here returns
     * null and stores nothing.
     */
    private static ServerScopeWindow addWindowToCache(String requestRateLimitKey, RateLimitProtectionRule rateLimitProtectionRule) throws Exception {
        switch(rateLimitProtectionRule.getWindow()) {
            case FIXED:
                return addWindowToCache(SERVICE_FIXED_THROTTLES_CACHE, requestRateLimitKey, new ServerFixedWindow(requestRateLimitKey, rateLimitProtectionRule));
            case SLIDING:
                return addWindowToCache(SERVICE_SLIDING_THROTTLES_CACHE, requestRateLimitKey, new ServerSlidingWindow(requestRateLimitKey, rateLimitProtectionRule));
            case ROLLING:
                return addWindowToCache(SERVICE_ROLLING_THROTTLES_CACHE, requestRateLimitKey, new ServerRollingWindow(requestRateLimitKey, rateLimitProtectionRule));
            default:
                return null;
        }
    }

    /**
     * Chooses the server cache from the rule's window type, LIVE included, and reads it without
     * creating an entry.
     */
    private static ServerScopeWindow getCachedServerWindow(String key, RateLimitProtectionRule rateLimitProtectionRule) {
        switch(rateLimitProtectionRule.getWindow()) {
            case FIXED:
                return SERVICE_FIXED_THROTTLES_CACHE.getIfPresent(key);
            case SLIDING:
                return SERVICE_SLIDING_THROTTLES_CACHE.getIfPresent(key);
            case ROLLING:
                return SERVICE_ROLLING_THROTTLES_CACHE.getIfPresent(key);
            case LIVE:
                return SERVICE_LIVE_THROTTLES_CACHE.getIfPresent(key);
            default:
                return null;
        }
    }

}
