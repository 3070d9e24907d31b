/*
 * Declares three shared error codes, 100001 to 100003, all mapped to HTTP 408 (client timeout);
 * creating them registers each in ZDBConnectorErrorCode's static lookup maps.
 */
package com.zoho.database.error;

import java.net.HttpURLConnection;

public interface ZDBConnectorError
{
	public static final ZDBConnectorErrorCode CONNECTION_TIMED_OUT = new ZDBConnectorErrorCode(100001,"CONNECTION_TIMED_OUT",HttpURLConnection.HTTP_CLIENT_TIMEOUT);
	public static final ZDBConnectorErrorCode EXT_SSH_ERROR = new ZDBConnectorErrorCode(100002,"EXT_SSH_ERROR",HttpURLConnection.HTTP_CLIENT_TIMEOUT);
	public static final ZDBConnectorErrorCode TUNNEL_FAILED = new ZDBConnectorErrorCode(100003,"TUNNEL_FAILED",HttpURLConnection.HTTP_CLIENT_TIMEOUT);
}
