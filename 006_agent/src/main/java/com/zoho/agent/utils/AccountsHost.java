/*
 * Maps a region code, compared without regard to case, to the host name of the matching accounts
 * server; each constant stores one host, and getAccountsHost chooses the constant.
 */
package com.zoho.agent.utils;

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
	CSEZ("accounts.corp-dev.example"),
	LOCAL("accounts.local-dev.example");

	/**
	 * Set once by the constructor and read through getHost.
	 */
	String host;

	AccountsHost(String host) {
		this.host = host;
	}
	public String getHost() {
		return host;
	}

	/**
	 * A plain code and its ME_ form pick the same host, e.g. "me_in" and "IN" both give IN. CSEZ
	 * has no ME_ form, UK is reached only through "ME_UK", and the four LOCAL and PRELOCAL
	 * variants all give LOCAL. Any other code returns null, so callers must check the result, and
	 * a null grid throws NullPointerException.
	 */
	public static AccountsHost getAccountsHost(String grid) {
		if(grid.equalsIgnoreCase("US") || grid.equalsIgnoreCase("ME_US"))
		{
			return US;
		}
		else if(grid.equalsIgnoreCase("IN") || grid.equalsIgnoreCase("ME_IN"))
		{
			return IN;
		}
		else if(grid.equalsIgnoreCase("AU") || grid.equalsIgnoreCase("ME_AU"))
		{
			return AU;
		}
		else if(grid.equalsIgnoreCase("JP") || grid.equalsIgnoreCase("ME_JP"))
		{
			return JP;
		}
		else if(grid.equalsIgnoreCase("EU") || grid.equalsIgnoreCase("ME_EU"))
		{
			return EU;
		}
		else if(grid.equalsIgnoreCase("CN") || grid.equalsIgnoreCase("ME_CN"))
		{
			return CN;
		}
		else if(grid.equalsIgnoreCase("CA") || grid.equalsIgnoreCase("ME_CA"))
		{
			return CA;
		}
		else if(grid.equalsIgnoreCase("SA") || grid.equalsIgnoreCase("ME_SA"))
		{
			return SA;
		}
		else if(grid.equalsIgnoreCase("CSEZ"))
		{
			return CSEZ;
		}
		else if(grid.equalsIgnoreCase("ME_UK"))
		{
			return UK;
		}
		else if(grid.equalsIgnoreCase("LOCAL") || grid.equalsIgnoreCase("ME_LOCAL") || grid.equalsIgnoreCase("PRELOCAL") || grid.equalsIgnoreCase("ME_PRELOCAL"))
		{
			return LOCAL;
		}
		return null;
	}
}
