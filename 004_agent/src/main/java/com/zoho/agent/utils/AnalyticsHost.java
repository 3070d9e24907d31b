/*
 * Maps each grid constant name to a fixed analytics API host name, resolved case-insensitively
 * through a lookup map built once from values().
 */
package com.zoho.agent.utils;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Maps Zoho and ManageEngine grid identifiers to analytics endpoints.
 */
public enum AnalyticsHost {
    US("analyticsapi.zoho.com"),
    IN("analyticsapi.zoho.in"),
    AU("analyticsapi.zoho.com.au"),
    JP("analyticsapi.zoho.jp"),
    EU("analyticsapi.zoho.eu"),
    CN("analyticsapi.zoho.com.cn"),
    CA("analyticsapi.zohocloud.ca"),
    SA("analyticsapi.zoho.sa"),
    UAE("analyticsapi.zoho.ae"),
    SG("analyticsapi.zoho.sg"),
    INEC("analyticsapi.zohohq.in"),
    CSEZ("dev-box.internal.example"),
    LOCAL("analytics.local-a.example"),
    PRELOCAL("preanalytics.local-a.example"),
    ME_US("analyticsplusapi.manageengine.com"),
    ME_IN("analyticsplusapi.manageengine.in"),
    ME_AU("analyticsplusapi.manageengine.com.au"),
    ME_JP("analyticsplusapi.manageengine.jp"),
    ME_EU("analyticsplusapi.manageengine.eu"),
    ME_CN("analyticsplusapi.manageengine.cn"),
    ME_CA("analyticsplusapi.manageengine.ca"),
    ME_UK("analyticsplusapi.manageengine.uk"),
    ME_SA("analyticsplusapi.manageengine.sa"),
    ME_UAE("analyticsplusapi.manageengine.ae"),
    ME_SG("analyticsplusapi.manageengine.sg"),
    ME_LOCAL("analyticsplus.local-b.example"),
    ME_PRELOCAL("preanalyticsplus.local-b.example");

    /**
     * Keyed by the constant name, such as "ME_US", and unmodifiable; it is built during class
     * initialisation, after all constants exist.
     */
    private static final Map<String, AnalyticsHost> HOST_LOOKUP = Stream.of(values()).collect(Collectors.toUnmodifiableMap(Enum::name, Function.identity()));
    private final String host;

    AnalyticsHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return this.host;
    }

    /**
     * The grid is upper-cased before lookup, so "me_us" finds ME_US; a null or unknown grid
     * returns null rather than throwing.
     */
    public static AnalyticsHost getAnalyticsHost(String grid) {
        return (grid != null) ? HOST_LOOKUP.get(grid.toUpperCase()) : null;
    }
}
