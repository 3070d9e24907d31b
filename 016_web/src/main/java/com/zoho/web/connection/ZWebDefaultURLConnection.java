package com.zoho.web.connection;

import com.zoho.security.api.wrapper.URLWrapper;
import com.zoho.web.authentication.ZWebAuthentication;
import com.zoho.web.fileconversion.ZWebFileConversionMain;
import com.zoho.web.parameter.ZWebPayload;
import com.zoho.web.parameter.ZWebURLParameter;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;

public class ZWebDefaultURLConnection extends ZWebURLConnection
{

	private static final Logger LOGGER = Logger.getLogger(ZWebDefaultURLConnection.class.getName());
	
	public ZWebDefaultURLConnection(Boolean useWrapper, ZWebURLParameter[] parameters, int timeout, ZWebAuthentication authDetails, long importTotalTime, long lastSyncedTime)
	{
		super(useWrapper, parameters, timeout, authDetails, importTotalTime, Long.valueOf(lastSyncedTime));
	}

	@Override
	public URLConnection getURLConnection(String url, int method, Long maxSize, ZWebPayload payload, boolean skipHostNameVerification) throws Exception
	{
		StringBuilder queryParams = new StringBuilder();
		HashMap<String, String> headers = new HashMap<>();
		OutputStream iOut = null;
		if (payload != null)
		{
			method = 1;
			headers.put("Content-Type", payload.contentType);
		}
		if (parameters != null)
		{
			for (ZWebURLParameter parameter : parameters)
			{
				switch (parameter.dynamicType)
				{
					case 1:
					case 2:
					case 3:
					{
						String customFormat = parameter.parameterValue;
						parameter.parameterValue = customFormat.equals("MILLI") ? Long.toString(System.currentTimeMillis()) : new SimpleDateFormat(customFormat).format(new Date());
						break;
					}
					case 4:
					case 5:
					case 6:
					{
						if (lastSyncedTime != null && lastSyncedTime != 0)
						{
							String customFormat = parameter.parameterValue;
							parameter.parameterValue = customFormat.equals("MILLI") ? Long.toString(lastSyncedTime) : new SimpleDateFormat(customFormat).format(new Date(lastSyncedTime));
						}
						else
						{
							continue;
						}
						break;
					}
					default:
						break;
				}
				// type 0: query parameter, type 1: header
				if (parameter.type == 0)
				{
					queryParams.append(queryParams.length() == 0 ? "" : "&");
					queryParams.append(parameter.getParameterAsString());
				}
				else if (parameter.type == 1)
				{
					headers.put(parameter.parameterName, parameter.parameterValue);
				}
			}
		}

		if(authDetails != null)
		{
			authDetails.setAuthInfo(headers, queryParams);
		}

		String url1 = url.contains("?") ? url.concat("&") : url.concat("?");
		if (useWrapper)
		{
			String bodyData = null;
			if (method == 0)
			{
				if (queryParams.length() != 0)
				{
					url = url1.concat(queryParams.toString());
				}
			}
			if (method == 1)
			{
				if (payload != null)
				{
					bodyData = payload.payloadValue;
				}
				else if (queryParams.length() != 0)
				{
					bodyData = queryParams.toString();
				}
			}
			URLWrapper urlWrapper = new URLWrapper(url, true);
			urlWrapper.setRequestMethod(method == 1 ? "POST" : "GET");
			urlWrapper.setConnectTimeout(timeOut);
			urlWrapper.setReadTimeout(timeOut);
			ZWebURLParameter.setHeaders(urlWrapper, headers);
			if (bodyData != null)
			{
				urlWrapper.setDoOutput(true);
				urlWrapper.setPostData(bodyData);
			}
			return urlWrapper.openURLConnection(null);
		}

		if (payload != null)
		{
			URLConnection conn = new URL(url).openConnection();
			byte[] paramBytes = payload.payloadValue.getBytes(StandardCharsets.UTF_8);
			((HttpURLConnection) conn).setRequestMethod("POST");
			ZWebURLParameter.setHeaders(conn, headers);
			try
			{
				conn.setDoOutput(true);
				iOut = conn.getOutputStream();
				iOut.write(paramBytes);
				iOut.flush();
			}
			finally
			{
				if (iOut != null)
				{
					try
					{
						iOut.close();
					}
					catch (Exception e)
					{
						LOGGER.log(Level.SEVERE, "Stack Trace : ",e);
					}
				}
			}
			return conn;
		}
		else if ((method == 1) && (queryParams.length() != 0))
		{
			URLConnection conn = new URL(url).openConnection();
			byte[] paramBytes = queryParams.toString().getBytes(StandardCharsets.UTF_8);
			((HttpURLConnection) conn).setRequestMethod("POST");
			ZWebURLParameter.setHeaders(conn, headers);

			if (skipHostNameVerification && conn instanceof HttpsURLConnection) 
			{
				((HttpsURLConnection)conn).setHostnameVerifier(AllowAllHostNameVerifier.INSTANCE);
				TrustManager[] trustAllCerts = {new X509TrustManager() {
					public X509Certificate[] getAcceptedIssuers() {
						return null;
					}
					public void checkClientTrusted(X509Certificate[] certs, String authType) {
					}
					public void checkServerTrusted(X509Certificate[] certs, String authType) {
					}
				}};
				SSLContext sc = SSLContext.getInstance("SSL");
				sc.init(null, trustAllCerts, new SecureRandom());
				((HttpsURLConnection)conn).setSSLSocketFactory(sc.getSocketFactory());
			}
			
			try
			{
				conn.setDoOutput(true);
				iOut = conn.getOutputStream();
				iOut.write(paramBytes);
				iOut.flush();
			}
			finally
			{
				if (iOut != null)
				{
					try
					{
						iOut.close();
					}
					catch (Exception e)
					{
						LOGGER.log(Level.SEVERE, "Stack Trace : ",e);
					}
				}
			}
			return conn;
		}
		else
		{
			if ((method == 0) && (queryParams.length() != 0))
			{
				url = url1.concat(queryParams.toString());
			}
			URLConnection conn = new URL(url).openConnection();
			ZWebURLParameter.setHeaders(conn, headers);
			return conn;
		}
	}

	@Override
	public File downloadPage(String url, int urlMethod, Long maxSize, ZWebPayload payload, ZWebFileConversionMain fileConvertObj, JSONArray rowJsonHeadersFromDB, JSONArray rowJsonNodesFromDB, boolean retainColNames)
	{
		return null;
	}
	
    private static class AllowAllHostNameVerifier implements HostnameVerifier {
        public static final HostnameVerifier INSTANCE = new AllowAllHostNameVerifier();
    	
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }

}
