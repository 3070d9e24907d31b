/*
 * Sends HTTP requests described by a ZAURLConnection and reads their results on demand. invokeUrl
 * checks the proxy and private-IP rules and adds query parameters for default connections. It
 * builds a body for post-body and payload connections and collects header parameters. It then
 * opens either a URLWrapper or a plain java.net connection, stores the opened URLConnection on
 * conn, and puts the status into the response. The response accessors call invokeUrl while the
 * code is still DEFAULT_CODE, so the first read of a status, header or body is what sends the
 * request.
 */
package com.zoho.url.connection;

import com.zoho.security.api.wrapper.URLWrapper;
import com.zoho.url.constants.ZAURLConstants;
import com.zoho.url.parameter.ZAURLParameter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

class ZAURLConnectionUtil
{
	private static final Logger LOGGER = Logger.getLogger(ZAURLConnectionUtil.class.getName());
	
	static String getRedirectURL(String locationResponseHeader, String originalUrl) throws Exception
	{
		if (locationResponseHeader != null && !locationResponseHeader.startsWith("http://") && !locationResponseHeader.startsWith("https://"))
		{
			URI uri = new URI(originalUrl);
			return uri.resolve(locationResponseHeader).toString();
		}
		return locationResponseHeader;
	}

	/**
	 * setRequestProperty replaces any earlier value for the same name, so each map key yields
	 * exactly one request header.
	 */
	static void setHeaders(URLConnection conn, Map<String, String> headers)
	{
		for (Map.Entry<String, String> header : headers.entrySet())
		{
			conn.setRequestProperty(header.getKey(), header.getValue());
		}
	}
	
	static void setHeaders(URLWrapper conn, Map<String, String> headers)
	{
		for (Map.Entry<String, String> header : headers.entrySet())
		{
			conn.setRequestProperty(header.getKey(), header.getValue());
		}
	}
	
	static void addHeaderParam(ZAURLConnection conn , String paramName, String paramValue)
	{
		conn.headerParameters.add(new ZAURLParameter(paramName, paramValue));
	}

	/**
	 * Query parameters are held only by ZADefaultURLConnection, hence the narrower parameter type.
	 */
	static void addUrlParam(ZADefaultURLConnection conn, String paramName, String paramValue ) 
	{
        conn.urlParameters.add(new ZAURLParameter(paramName, paramValue));		
	}

	/**
	 * Works by mutating conn: url, urlConnection, urlWrapper, redirectCount and headerParameters
	 * may all change. Callers read the outcome through conn and the returned response, not through
	 * a fresh object.
	 */
	static ZAURLConnectionResponse invokeUrl(ZAURLConnection conn) throws Exception
	{
		Map<String, String> headers = new HashMap<>();
		
		String bodyData = null;
		boolean isDefaultURLConnection = (conn instanceof ZADefaultURLConnection); 	
		boolean isPostBodyURLConnection = (conn instanceof ZAPostBodyURLConnection);
		boolean isPayloadURLConnection = (conn instanceof ZAPayloadURLConnection);
		ZAURLConnectionSettings connectionSettings = conn.connectionSettings;
		
		ZAURLConnectionResponse  response = new ZAURLConnectionResponse(conn);

		// External URLs are refused before anything is opened unless the settings carry a proxy.
		if (conn.isExternalUrl && (connectionSettings == null || (connectionSettings != null && connectionSettings.getProxy() == null)))
		{
			throw new Exception("Proxy must be given for external url");
		}	

		// Because a redirect re-enters invokeUrl with the new url, this check is repeated for each
		// hop taken by the recursion below.
		if(connectionSettings != null && connectionSettings.needPrivateIpCheck())
		{
			connectionSettings.validateUrl(conn.url);
		}

		if (isDefaultURLConnection)
		{

            String urlParams = conn.handlUrlParams();
			if(!urlParams.isEmpty())
			{
				conn.url = conn.url.contains("?") ? conn.url.concat("&") : conn.url.concat("?");
				conn.url = conn.url.concat(urlParams);
			}
		}

		// bodyData stays null for other subtypes. A null body on a post-body connection falls
		// through to handleMultipart later.
		if (isPostBodyURLConnection || isPayloadURLConnection)
		{
			bodyData = conn.<String>handleParams();
		}
		
        // headers is a HashMap, so when a name repeats only the last parameter's value is sent.
        for (ZAURLParameter parameter :conn.headerParameters)
        {
            headers.put(parameter.getParamName(),parameter.getParamValue());
        }
		
        // On the wrapper path the redirect limit is handed to URLWrapper via setMaxRedirects, and
        // no redirect handling happens in this method.
        if(conn.useWrapper)
        {
        	try
        	{
        		conn.urlWrapper = new URLWrapper(conn.url);
        		conn.urlWrapper.setRequestMethod(conn.method);
        		conn.urlWrapper.setConnectTimeout(conn.connectTimeout);
        		conn.urlWrapper.setReadTimeout(conn.readTimeout);
        		conn.urlWrapper.setMaxRedirects(conn.redirectCount);
        		
        		setHeaders(conn.urlWrapper, headers);
        		
        		if (bodyData != null)
        		{
        			conn.urlWrapper.setDoOutput(true);
        			conn.urlWrapper.setPostData(bodyData);
        		}
        		else if (isPostBodyURLConnection)
        		{
        			conn.handleMultipart();
        		}	
        		
        		if(connectionSettings != null && connectionSettings.getProxy() != null)
        		{
        			conn.urlConnection = conn.urlWrapper.openURLConnection(connectionSettings.getProxy());
        		}
        		else
        		{
        			conn.urlConnection = conn.urlWrapper.openURLConnection(null);
        		}

        		// getResponseCode is what actually sends the request and reads the status line.
        		response.code = ((HttpURLConnection)conn.urlConnection).getResponseCode();
        	}
        	catch(Exception e)
        	{
				LOGGER.log(Level.SEVERE,"Exception in wrapper connection. Stack Trace : {0}",e);
				throw e;
        	}
        }
        else
        {
    		OutputStream outputStream = null;
    		try
    		{
    			if(connectionSettings != null && connectionSettings.getProxy() != null)
    			{
    				conn.urlConnection = new URL(conn.url).openConnection(connectionSettings.getProxy());
    			}
    			else
    			{
    				conn.urlConnection =  (new URL(conn.url)).openConnection();
    			}
    			
    			setHeaders(conn.urlConnection, headers);
    			((HttpURLConnection)conn.urlConnection).setRequestMethod(conn.method);
    			
    			conn.urlConnection.setReadTimeout(conn.readTimeout);
    			conn.urlConnection.setConnectTimeout(conn.connectTimeout);
    			// With private-IP checks on, the JDK must not follow redirects by itself, because
    			// a JDK-followed hop would never reach validateUrl.
    			boolean jdkFollowRedirect = conn.followRedirect && !(connectionSettings != null && connectionSettings.needPrivateIpCheck());
    			((HttpURLConnection)conn.urlConnection).setInstanceFollowRedirects(jdkFollowRedirect);

				if (conn.skipHostNameVerification && conn.urlConnection instanceof HttpsURLConnection)
				{
					((HttpsURLConnection) conn.urlConnection).setHostnameVerifier(AllowAllHostNameVerifier.INSTANCE);

					TrustManager[] trustAllCerts;
					if(connectionSettings!=null && connectionSettings.getTrustManager()!=null)
					{
						trustAllCerts = connectionSettings.getTrustManager();
					}
					else
					{
						trustAllCerts = new TrustManager[]{
								new X509TrustManager() {
									public X509Certificate[] getAcceptedIssuers()
									{
										return null;
									}

									public void checkClientTrusted(X509Certificate[] certs,String authType){}

									public void checkServerTrusted(X509Certificate[] certs,String authType){}
								}
						};
					}

					SSLContext sc = SSLContext.getInstance("SSL");
					sc.init(null,trustAllCerts,new SecureRandom());
					((HttpsURLConnection)conn.urlConnection).setSSLSocketFactory(sc.getSocketFactory());
				}

    			// A failure while writing the body is only logged, so the status is still read and
    			// returned.
    			try
    			{
    				if (bodyData != null)
				    {
						conn.urlConnection.setDoOutput(true);
						outputStream = conn.urlConnection.getOutputStream();
							byte[] paramBytes = bodyData.getBytes(StandardCharsets.UTF_8);
						outputStream.write(paramBytes);
				    }
					else if(isPostBodyURLConnection)
					{
						conn.handleMultipart();
					}
    			}
    			catch(Exception e)
    			{
    				LOGGER.log(Level.SEVERE, "Error while writing output stream : ", e);
    			}

    			response.code = ((HttpURLConnection)conn.urlConnection).getResponseCode();

    			if (!ZAURLConstants.SUCCESS_CODES.contains(response.code) && ((response.code == 301 || response.code == 302) && !jdkFollowRedirect && conn.redirectCount > 0))
    			{
    				String redirectUrl = getRedirectURL(conn.urlConnection.getHeaderField("Location"), conn.url);
    				
    				// Authorization and Cookie headers are stripped when the host or effective
    				// port changes.
    				if(!isSameDestination(conn.url, redirectUrl))
    				{
    					removeAuthHeaders(conn);
    				}
    				
    				conn.url = redirectUrl;

    				((ZADefaultURLConnection)conn).urlParameters = new ArrayList<ZAURLParameter>();
    			
    				// Each hop lowers redirectCount, and the redirectCount > 0 test bounds how
    				// deep the recursion can go.
    				conn.redirectCount--;
    				
    				// The recursive call replaces conn.urlConnection, so the status below is read
    				// from the last hop's connection.
    				invokeUrl(conn);

					((HttpURLConnection)conn.urlConnection).setInstanceFollowRedirects(false);
    				response.code = ((HttpURLConnection)conn.urlConnection).getResponseCode();
    			}
    		} catch (Exception e) 
    		{
    			// The original exception is rethrown. A failure in disconnect is only logged so
    			// that it cannot replace e.
    			try
    			{
    				if (conn.urlConnection != null) ((HttpURLConnection)conn.urlConnection).disconnect();
    			}
    			catch(Exception ex)
    			{
    				LOGGER.log(Level.SEVERE, "Exception while closing the connection. Stack Trace : {0}", ex);
    			}
    			LOGGER.log(Level.SEVERE, "Exception while connecting to url . Stack Trace : {0}",e);
    			throw  e;
    		}
    		finally
    		{
    			// The stream is closed only after the status has been read, and also on the error
    			// path.
    			if (outputStream != null)
    			{
    				outputStream.close();
    			}
    		}
        }
		return  response;
	}

	static boolean isSameDestination(String sourceUrl,String redirectUrl) throws Exception
	{
		URL actualURL = new URL(sourceUrl);
		URL  redirectURL = new URL(redirectUrl);
		if(!(actualURL.getHost().equalsIgnoreCase(redirectURL.getHost())))
		{
			return false;
		}
		int actualPort = actualURL.getPort();
		if(actualPort == -1)
		{
			actualPort = actualURL.getDefaultPort();
		}
		int  redirectPort  = redirectURL.getPort();
		if(redirectPort == -1)
		{
			redirectPort = redirectURL.getDefaultPort();
		}
		if(actualPort != redirectPort)
		{
			return false;
		}
		return true;
	}

	/**
	 * The body is cached in responseString after the first full read, so later calls skip the
	 * stream. Success codes read getInputStream and all others read getErrorStream.
	 */
	static String getResponseAsString(ZAURLConnectionResponse response) throws Exception
	{
		if (response.code == ZAURLConstants.DEFAULT_CODE)
		{
			response.connection.invokeUrl();
		}

		if(response.responseString != null)
		{
			return response.responseString;
		}

		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		try
		{
			InputStream is = null;
			try
			{
				if (ZAURLConstants.SUCCESS_CODES.contains(response.code))
				{
					is = response.connection.urlConnection.getInputStream();
				}
				else
				{
					is = ((HttpURLConnection) response.connection.urlConnection).getErrorStream();

					// A null error stream, or a failure opening either stream, yields "", which is
					// not cached, so the next call tries again.
					if (is == null)
					{
						return "";
					}
				}
			}
			catch(Exception e)
			{
					return "";
			}

			br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
			int ch;
			// Reads one UTF-8 decoded char at a time until end of stream.
			while ((ch = br.read()) != -1)
			{
				sb.append((char) ch);
			}
		}
		catch (Exception e) 
		{
			throw  e;
		}
		finally
		{
			if(br != null)
			{
				br.close();
			}
		}
		response.responseString = sb.toString();
		return response.responseString;
	}

	static int getResponseCode(ZAURLConnectionResponse response) throws Exception
	{
		// DEFAULT_CODE marks a response whose request has not been sent yet.
		if(response.code == ZAURLConstants.DEFAULT_CODE)
		{
			response.connection.invokeUrl();
		}
		return response.code;
	}

	static InputStream getInputStream(ZAURLConnectionResponse response) throws Exception
	{
		if (response.code == ZAURLConstants.DEFAULT_CODE)
		{
			response.connection.invokeUrl();
		}
		// Unlike getResponseAsString, this asks for the input stream whatever the status. For HTTP
		// error statuses HttpURLConnection throws an IOException here.
		return response.connection.urlConnection.getInputStream();
	}

	/**
	 * urlConnection is left set after disconnect, so a second call disconnects the same object
	 * again.
	 */
	static void closeConnection(ZAURLConnection connection) throws Exception
	{
		try 
		{
			if(connection.urlConnection != null)
			{
				((HttpURLConnection)connection.urlConnection).disconnect();
			}
		}
		catch (Exception e)  
		{
			LOGGER.log(Level.SEVERE," Exception in closing url connection", e);
			throw  e;
		}
	}

	static Map getAllResponseHeaders(ZAURLConnectionResponse response) throws Exception
	{
		if(response.code == ZAURLConstants.DEFAULT_CODE)
		{
			response.connection.invokeUrl();
		}
		return response.connection.urlConnection.getHeaderFields();
	}

	static String getResponseHeader(ZAURLConnectionResponse response, String headerName) throws Exception
	{
		if(response.code == ZAURLConstants.DEFAULT_CODE)
		{
			response.connection.invokeUrl();
		}
		return response.connection.urlConnection.getHeaderField(headerName);
	}

	static void removeAuthHeaders(ZAURLConnection conn) throws Exception 
	{

		// Names are matched case-insensitively, so "Cookie" and "COOKIE" are both removed.
		conn.headerParameters.removeIf(parameter -> ("authorization".equalsIgnoreCase(parameter.getParamName()) || "cookie".equalsIgnoreCase(parameter.getParamName())));

	}

	/**
	 * Verifier that returns true for every host. invokeUrl installs it when
	 * skipHostNameVerification is set on an HTTPS connection.
	 */
	static class AllowAllHostNameVerifier implements HostnameVerifier {
		public static final HostnameVerifier INSTANCE = new AllowAllHostNameVerifier();

		public boolean verify(String hostname,SSLSession session){
			return true;
		}
	}

}
