/*
 * Maps region or grid names to the host names of analytics API endpoints. getAnalyticsHost looks a
 * name up case-insensitively in a map keyed by constant name, which the static block fills once
 * after all constants exist. getHost then gives the host string of the match.
 */
package com.zoho.agent.utils;

import java.util.HashMap;
import java.util.Map;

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
    CSEZ("devhost.example"),
    LOCAL("analytics.localzoho.com"),
    PRELOCAL("preanalytics.localzoho.com"),
    ME_US("analyticsplusapi.manageengine.com"),
    ME_IN("analyticsplusapi.manageengine.in"),
    ME_AU("analyticsplusapi.manageengine.com.au"),
    ME_JP("analyticsplusapi.manageengine.jp"),
    ME_EU("analyticsplusapi.manageengine.eu"),
    ME_CN("analyticsplusapi.manageengine.com.cn"),
    ME_CA("analyticsplusapi.manageengine.ca"),
    ME_UK("analyticsplusapi.manageengine.uk"),
    ME_SA("analyticsplusapi.manageengine.sa"),
    ME_UAE("analyticsplusapi.manageengine.ae"),
    ME_LOCAL("analyticsplus.localmanageengine.com"),
    ME_PRELOCAL("preanalyticsplus.localmanageengine.com");

    private final String host;

    AnalyticsHost(String host) {
        this.host = host;
    }
    /**
     * Keyed by name(), so lookup is by constant name such as ME_US, not by host string.
     */
    private static final Map<String, AnalyticsHost> HOST_LOOKUP = new HashMap<>();

    static {
        for (AnalyticsHost host : AnalyticsHost.values()) {
            HOST_LOOKUP.put(host.name(), host);
        }
    }

    public static AnalyticsHost getAnalyticsHost(String grid) {
        // Upper-cases the input first, so me_us finds ME_US; null or an unknown name returns null.
        return grid != null ? HOST_LOOKUP.get(grid.toUpperCase()) : null;
    }

    public String getHost() {
        return host;
    }
}
