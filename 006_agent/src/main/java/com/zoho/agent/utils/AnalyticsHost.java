/*
 * Maps a region code, compared without regard to case, to the host name of the matching analytics
 * API server. Unlike AccountsHost, every ME_ code has its own constant and host, and PRELOCAL is
 * kept apart from LOCAL.
 */
package com.zoho.agent.utils;

public enum AnalyticsHost {

	US("analyticsapi.zoho.com"),
	IN("analyticsapi.zoho.in"),
	AU("analyticsapi.zoho.com.au"),
	JP("analyticsapi.zoho.jp"),
	EU("analyticsapi.zoho.eu"),
	CN("analyticsapi.zoho.com.cn"),
	CA("analyticsapi.zohocloud.ca"),
	SA("analyticsapi.zoho.sa"),
	CSEZ("dev-host-01.corp-dev.example"),
	LOCAL("analytics.local-dev.example"),
	PRELOCAL("preanalytics.local-dev.example"),
	ME_US("analyticsplusapi.manageengine.com"),
	ME_IN("analyticsplusapi.manageengine.in"),
	ME_AU("analyticsplusapi.manageengine.com.au"),
	ME_JP("analyticsplusapi.manageengine.jp"),
	ME_EU("analyticsplusapi.manageengine.eu"),
	ME_CN("analyticsplusapi.manageengine.com.cn"),
	ME_CA("analyticsplusapi.manageengine.ca"),
	ME_UK("analyticsplusapi.manageengine.uk"),
	ME_SA("analyticsplusapi.manageengine.sa"),
	ME_LOCAL("analyticsplus.local-alt-dev.example"),
	ME_PRELOCAL("preanalyticsplus.local-alt-dev.example");

	String host;

	AnalyticsHost(String host) {
		this.host = host;
	}
	public String getHost() {
		return host;
	}

	/**
	 * Each branch matches exactly one constant of the same name, e.g. "me_eu" gives ME_EU. There
	 * is no plain UK constant, so "UK" returns null, as does any unknown code, and a null grid
	 * throws NullPointerException. A new constant is reachable only once a branch is added here.
	 */
	public static AnalyticsHost getAnalyticsHost(String grid) {
		if(grid.equalsIgnoreCase("US"))
		{
			return US;
		}
		else if(grid.equalsIgnoreCase("IN"))
		{
			return IN;
		}
		else if(grid.equalsIgnoreCase("AU"))
		{
			return AU;
		}
		else if(grid.equalsIgnoreCase("JP"))
		{
			return JP;
		}
		else if(grid.equalsIgnoreCase("EU"))
		{
			return EU;
		}
		else if(grid.equalsIgnoreCase("CN"))
		{
			return CN;
		}
		else if(grid.equalsIgnoreCase("CA"))
		{
			return CA;
		}
		else if(grid.equalsIgnoreCase("SA"))
		{
			return SA;
		}
		else if(grid.equalsIgnoreCase("CSEZ"))
		{
			return CSEZ;
		}
		else if(grid.equalsIgnoreCase("LOCAL"))
		{
			return LOCAL;
		}
		else if(grid.equalsIgnoreCase("PRELOCAL"))
		{
			return PRELOCAL;
		}
		else if(grid.equalsIgnoreCase("ME_US"))
		{
			return ME_US;
		}
		else if(grid.equalsIgnoreCase("ME_IN"))
		{
			return ME_IN;
		}
		else if(grid.equalsIgnoreCase("ME_AU"))
		{
			return ME_AU;
		}
		else if(grid.equalsIgnoreCase("ME_JP"))
		{
			return ME_JP;
		}
		else if(grid.equalsIgnoreCase("ME_EU"))
		{
			return ME_EU;
		}
		else if(grid.equalsIgnoreCase("ME_CN"))
		{
			return ME_CN;
		}
		else if(grid.equalsIgnoreCase("ME_LOCAL"))
		{
			return ME_LOCAL;
		}
		else if(grid.equalsIgnoreCase("ME_CA"))
		{
			return ME_CA;
		}
		else if(grid.equalsIgnoreCase("ME_UK"))
		{
			return ME_UK;
		}
		else if(grid.equalsIgnoreCase("ME_SA"))
		{
			return ME_SA;
		}
		else if(grid.equalsIgnoreCase("ME_PRELOCAL"))
		{
			return ME_PRELOCAL;
		}
		return null;
	}
}
