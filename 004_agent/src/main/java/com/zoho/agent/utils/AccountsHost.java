/*
 * Maps a grid or data-centre code to that region's accounts host name. A single lookup table,
 * filled once in the static block, holds every constant name plus ME_-prefixed aliases and
 * PRELOCAL, and getAccountsHost upper-cases its input before the lookup.
 */
package com.zoho.agent.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public enum AccountsHost 
{
    US("accounts.zoho.com"), IN("accounts.zoho.in"), AU("accounts.zoho.com.au"), JP("accounts.zoho.jp"), EU("accounts.zoho.eu"), CN("accounts.zoho.com.cn"), CA("accounts.zohocloud.ca"), UK("accounts.zoho.uk"), SA("accounts.zoho.sa"), UAE("accounts.zoho.ae"), SG("accounts.zoho.sg"), INEC("accounts.zohohq.in"), CSEZ("login.devzone.example"), LOCAL("login.sandbox.example");
    
    private static final Map<String, AccountsHost> HOST_LOOKUP = new HashMap<>();
    
    static
    {
    	for(AccountsHost account : AccountsHost.values())
    	{
    		HOST_LOOKUP.put(account.name(), account);
    	}
    	
    	// The alias keys differ from every constant name, so adding them overwrites nothing;
    	// PRELOCAL and ME_PRELOCAL both resolve to LOCAL.
    	HOST_LOOKUP.putAll(
    			Map.ofEntries(Map.entry("ME_US", AccountsHost.US), Map.entry("ME_IN", AccountsHost.IN), Map.entry("ME_AU", AccountsHost.AU),
    					Map.entry("ME_JP", AccountsHost.JP), Map.entry("ME_EU", AccountsHost.EU), Map.entry("ME_CN", AccountsHost.CN), Map.entry("ME_CA", AccountsHost.CA), 
    					Map.entry("ME_SA", AccountsHost.SA), Map.entry("ME_UAE", AccountsHost.UAE), Map.entry("ME_UK", AccountsHost.UK),
    					Map.entry("ME_LOCAL", AccountsHost.LOCAL), Map.entry("ME_SG", AccountsHost.SG), Map.entry("PRELOCAL", AccountsHost.LOCAL), Map.entry("ME_PRELOCAL", AccountsHost.LOCAL)));
    }
    
    /**
     * Null input and unknown codes both give US, because a null from the map empties the Optional;
     * for example "me_eu" becomes ME_EU and resolves to EU, while "xx" yields US.
     */
    public static AccountsHost getAccountsHost(String grid)
    {   
        return Optional.ofNullable(grid)
                    .map(String::toUpperCase)
                    .map(HOST_LOOKUP::get)
                    .orElse(AccountsHost.US);        
    }
    
    private final String host;

    private AccountsHost(String host)
    {
        this.host = host;
    }

    public String getHost()
    {
        return host;
    }

}
