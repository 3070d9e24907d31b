package com.zoho.waf.api.auth;

/**
 * Another service calling with a system auth token: its system id (the client IP signed into the token) and its service name.
 */
public class SystemPrincipal extends WAFPrincipal {

	private final String systemID;
	private final String remoteServiceName;

	public SystemPrincipal(SystemAuthToken token, String systemID, String remoteServiceName) {
		super(token);
		this.systemID = systemID;
		this.remoteServiceName = remoteServiceName;
	}

	public String getSystemID() {
		return systemID;
	}

	public String getRemoteServiceName() {
		return remoteServiceName;
	}

	@Override
	public String getName() {
		return remoteServiceName;
	}

	@Override
	public PRINCIPAL_TYPE getType() {
		return PRINCIPAL_TYPE.SYSTEM;
	}
}
