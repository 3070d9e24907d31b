/*
 * Holds a tunnel's settings for reaching a database: whether the tunnel is external, its host,
 * port and user, an authentication type with password, private key location and passphrase, a
 * port-forwarding timeout, and whether a SOCKS proxy is needed. One of two constructors sets every
 * value, and getters read them. Only needSocksProxy and portForwardingTimeout are non-final, but
 * nothing here changes them after construction.
 */
package com.zoho.database.connectivity.ssh;

public class TunnelDetails
{
	private final boolean isExtTunnel;
	private final String tunnelHost;
	private final int tunnelPort;
	private final String tunnelUser;
	/**
	 * The authentication type is a plain int that nothing here interprets; password, key location
	 * and passphrase are all stored whatever its value.
	 */
	private final int tunnelAuthType;
	private final String tunnelPassword;
	private final String tunnelPrivateKeyLoc;
	private final String tunnelPassPhrase;
	/**
	 * Stays 0 when the nine-argument constructor is used; only the ten-argument one sets it.
	 */
	private int portForwardingTimeout = 0;
	private boolean needSocksProxy;

	public TunnelDetails(boolean isExtTunnel, String tunnelHost, int tunnelPort, String tunnelUser, int tunnelAuthType, String tunnelPassword, String tunnelPrivateKeyLoc, String tunnelPassPhrase, int portForwardTimeout, boolean needSocksProxy) {
		this.isExtTunnel = isExtTunnel;
		this.tunnelHost = tunnelHost;
		this.tunnelPort = tunnelPort;
		this.tunnelUser = tunnelUser;
		this.tunnelAuthType = tunnelAuthType;
		this.tunnelPassword = tunnelPassword;
		this.tunnelPrivateKeyLoc = tunnelPrivateKeyLoc;
		this.tunnelPassPhrase = tunnelPassPhrase;
		this.portForwardingTimeout = portForwardTimeout;
		this.needSocksProxy = needSocksProxy;
	}
	
	public TunnelDetails(boolean isExtTunnel, String tunnelHost, int tunnelPort, String tunnelUser, int tunnelAuthType, String tunnelPassword, String tunnelPrivateKeyLoc, String tunnelPassPhrase, boolean needSocksProxy) {
		this.isExtTunnel = isExtTunnel;
		this.tunnelHost = tunnelHost;
		this.tunnelPort = tunnelPort;
		this.tunnelUser = tunnelUser;
		this.tunnelAuthType = tunnelAuthType;
		this.tunnelPassword = tunnelPassword;
		this.tunnelPrivateKeyLoc = tunnelPrivateKeyLoc;
		this.tunnelPassPhrase = tunnelPassPhrase;
		this.needSocksProxy = needSocksProxy;
	}

	public boolean getIsExtTunnel() {
		return isExtTunnel;
	}

	public String getTunnelHost() {
		return tunnelHost;
	}

	public int getTunnelPort() {
		return tunnelPort;
	}

	public String getTunnelUser() {
		return tunnelUser;
	}

	public int getTunnelAuthType() {
		return tunnelAuthType;
	}

	public String getTunnelPassword() {
		return tunnelPassword;
	}

	public String getTunnelPrivateKeyLoc() {
		return tunnelPrivateKeyLoc;
	}

	public String getTunnelPassPhrase() {
		return tunnelPassPhrase;
	}

	public int getPortForwardingTimeout() {
		return portForwardingTimeout;
	}

	public boolean getNeedSocksProxy() {
		return needSocksProxy;
	}

}
