/*
 * Holds a proxy's host and port, fixed at construction, plus an optional user name and password
 * that setCredential can replace later.
 */
package com.zoho.database.connectivity.proxy;

public class ProxyDetails
{

	private final String proxyHost;
	private final int proxyPort;
	private String userName;
	private String password;
	
	public ProxyDetails(String proxyHost, int proxyPort, String userName, String password)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.userName = userName;
		this.password = password;
	}
	
	public ProxyDetails(String proxyHost, int proxyPort)
	{
		// Without credentials, user name and password both stay null until setCredential is
		// called.
		this(proxyHost, proxyPort, null, null);
	}

	public String getProxyHost() {
		return proxyHost;
	}


	public int getProxyPort() {
		return proxyPort;
	}


	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
	
	public void setCredential(String userName, String password)
	{
		this.userName = userName;
		this.password = password;
	}
}
