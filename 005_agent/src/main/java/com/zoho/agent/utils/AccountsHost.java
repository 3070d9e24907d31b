/*
 * Maps region codes to login-server host names for looking up where an account authenticates. A
 * static map indexes every constant by its own name and adds aliases, with each ME_-prefixed code
 * pointing at the matching region and both PRELOCAL forms at LOCAL. getAccountsHost resolves a
 * code against that map without regard to case.
 */
package com.zoho.agent.utils;

import java.util.HashMap;
import java.util.Map;

public enum AccountsHost {

    US("accounts.zoho.com"),
    IN("accounts.zoho.in"),
    AU("accounts.zoho.com.au"),
    JP("accounts.zoho.jp"),
    EU("accounts.zoho.eu"),
    CN("accounts.zoho.com.cn"),
    CA("accounts.zohocloud.ca"),
    UK("accounts.zoho.uk"),
    SA("accounts.zoho.sa"),
    UAE("accounts.zoho.ae"),
    CSEZ("auth.devzone.example"),
    LOCAL("auth.devlocal.example"),
    ;

    private final String host;

    private AccountsHost(String loginHost) {
        this.host = loginHost;
    }

    public String getHost() {
        return this.host;
    }

    /**
     * Filled once in the static block and only read after that; aliases share the same enum
     * instances as the plain names.
     */
    private static final Map<String, AccountsHost> HOST_LOOKUP;

    static {

        HOST_LOOKUP = new HashMap<>();

        for (AccountsHost account : AccountsHost.values()) {
            HOST_LOOKUP.put(account.name(), account);
        }

        // Only the listed ME_ codes are aliased; CSEZ has no ME_ form, so "ME_CSEZ" resolves to
        // null.
        HOST_LOOKUP.put("ME_US", US);
        HOST_LOOKUP.put("ME_IN", IN);
        HOST_LOOKUP.put("ME_AU", AU);
        HOST_LOOKUP.put("ME_JP", JP);
        HOST_LOOKUP.put("ME_EU", EU);
        HOST_LOOKUP.put("ME_CN", CN);
        HOST_LOOKUP.put("ME_CA", CA);
        HOST_LOOKUP.put("ME_SA", SA);
        HOST_LOOKUP.put("ME_UAE", UAE);
        HOST_LOOKUP.put("ME_UK", UK);
        HOST_LOOKUP.put("ME_LOCAL", LOCAL);
        HOST_LOOKUP.put("PRELOCAL", LOCAL);
        HOST_LOOKUP.put("ME_PRELOCAL", LOCAL);
    }

    public static AccountsHost getAccountsHost (String grid) {
        // The input is upper-cased before lookup, so "me_eu" returns EU; null or an unknown code
        // returns null.
        return grid != null ? HOST_LOOKUP.get(grid.toUpperCase()) : null;
    }
}
