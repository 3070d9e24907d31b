/*
 * Wraps java.net.HttpURLConnection to send GET, POST, PUT and DELETE requests to one target URL
 * and turn the reply into an object. Callers fill the instance's parameter and header tables, or
 * pass replacement tables to a request method. That method opens a connection through
 * openConnection, applies the timeouts and headers via setHeaders, writes any body, stores the
 * status in statuscode and reads the reply line by line. The joined text goes to
 * HttpDataWraper.getObject, and the raw text is returned when that yields null. I/O failures
 * become WMSCommunicationException carrying the server's error body, with query strings stripped
 * from URLs in messages by eraseURI. Per-call state such as url, params, headers, statuscode and
 * the post bodies lives in fields, so calls on one instance affect each other.
 */
package com.adventnet.wms.common;

import com.adventnet.wms.common.exception.WMSCommunicationException;
import com.adventnet.wms.common.exception.WMSException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class provides call mechanism using http.
 * 
 */
public class HttpConnection {
	private static final Logger logger = Logger.getLogger(HttpConnection.class.getName());
	/**
	 * The url to call.
	 */
	protected String url;
	/**
	 * The parameters for the call.
	 */
	protected Hashtable params = new Hashtable();
	/**
	 * The headers for the call.
	 */
	protected Hashtable headers = new Hashtable();
	/**
	 * The Connection TimeOut for the call.
	 */
	protected int connectTimeOut = 3000;
	/**
	 * The Read TimeOut for the call.
	 */
	protected int readTimeOut = 20000;
	/**
	 * The HTTP Status code for the call.
	 */
	protected int statuscode = 0;

	/**
	 * Set by addTrackingId and sent as the Tracking-Id header; null until that method runs.
	 */
	private String trackingId;

	/**
	 * Static, so one sequence is shared by every instance in the JVM; AtomicLong keeps concurrent
	 * increments from handing out the same number twice.
	 */
	private static AtomicLong counter = new AtomicLong();
	
	/**
	 * When true, openConnection bypasses any proxy with Proxy.NO_PROXY; the constructors derive it
	 * from the wms.noproxy system property and setProxy clears it.
	 */
	private boolean noproxy = true;
	/**
	 * Consulted only when noproxy is false; if it stays null the JDK's default proxy selection
	 * applies.
	 */
	private Proxy proxy = null;
	/**
	 * Filled by doPost(String, Hashtable), with the empty string meaning no text body; both body
	 * fields persist on the instance, so a later doPost(Hashtable) still sees an earlier body.
	 */
	private String postStringBody = "";
	/**
	 * Filled by doPost(byte[], Hashtable), with length zero meaning no byte body;
	 * doPost(Hashtable) refuses to run when this and postStringBody are both non-empty.
	 */
	private byte[] postByteBody = new byte[0];
	
	/**
	 * Governs only the cross-protocol 301/307/308 handling in checkForRequestRedirection, used by
	 * doGet and doPost(Hashtable, Hashtable); it is never passed to HttpURLConnection's own
	 * redirect setting.
	 */
	private boolean followRedirects = true;

	/**
	 * Constructor for HttpConnection.
	 * 
	 * @param url
	 *            the url to call.
	 */
	public HttpConnection(String url) {
		this.url = url;
		
		// Proxy bypass is on when wms.noproxy is unset or exactly "true"; any other value, such as
		// "false", leaves noproxy false so the JDK default proxy selection is used unless setProxy
		// supplies one.
		noproxy = ((System.getProperty("wms.noproxy") == null) || (System.getProperty("wms.noproxy").equals("true")));
	}

	/**
	 * Constructor for HttpConnection.
	 * 
	 * @param url
	 *            the url to call.
	 * @param readTimeOut
	 *            readTimeOut of the connection.
	 */
	public HttpConnection(String url, int readTimeOut) {
		this(url);
		// Timeouts are in milliseconds, as HttpURLConnection reads them; a value of zero means
		// waiting without limit.
		this.readTimeOut = readTimeOut;
		
		noproxy = ((System.getProperty("wms.noproxy") == null) || (System.getProperty("wms.noproxy").equals("true")));
	}

	/**
	 * Constructor for HttpConnection.
	 * 
	 * @param url
	 *            the url to call.
	 * @param readTimeOut
	 *            readTimeOut of the connection.
	 * @param connectTimeOut
	 *            connectTimeOut of the connection.
	 */
	public HttpConnection(String url, int readTimeOut, int connectTimeOut) {
		this(url, readTimeOut);
		this.connectTimeOut = connectTimeOut;

		noproxy = ((System.getProperty("wms.noproxy") == null) || (System.getProperty("wms.noproxy").equals("true")));
	}

	/**
	 * Adds a parameter(field-value pair).
	 * 
	 * @param key
	 *            fieldname.
	 * @param value
	 *            field value
	 */
	public void addParameter(String key, Object value) {
		// An existing key is overwritten; getParamString later casts each stored value back to
		// String and URL-encodes it, and Hashtable.put throws NullPointerException on a null key.
		params.put(key, HttpDataWraper.getString(value));
	}

	/**
	 * Adds a header(Request field value pair).
	 * 
	 * @param key
	 *            header field name
	 * @param value
	 *            header value
	 */
	public void addHeader(String key, String value) {
		// Null values are dropped here instead of reaching Hashtable.put, which rejects null.
		if (value == null) {
			return;
		}
		headers.put(key, "" + value);
	}

	/**
	 * Adds a Tracking Id to the request.
	 * 
	 * @param ip
	 *            NeID(Optional)
	 */
	public void addTrackingId(String ip) {
		trackingId = ip + "_" + (counter.getAndIncrement());
		addHeader("Tracking-Id", trackingId);
	}
	
	/**
	 * To set proxy for request
	 * 
	 * @param proxy Proxy
	 * */
	public void setProxy(Proxy proxy) {
		// A proxy given here overrides the wms.noproxy setting for this instance; passing null
		// makes openConnection fall back to the JDK default selection.
		this.noproxy = false;
		this.proxy = proxy;
	}
	
	/**
	 * To enable request redirection with respect to 301, 307, 308
	 * */
	public void setFollowRedirects(){
		setFollowRedirects(true);
	}
	
	/**
	 * To enable or disable request redirection
	 * @param followRedirects true -> enable request redirection for 301, 307, 308
	 * 			   false -> disable request redirection
	 * */
	public void setFollowRedirects(boolean followRedirects){
		this.followRedirects = followRedirects;
	}

	/**
	 * Does a get request.
	 * 
	 * @return the response from the server.WmsResponse
	 * @throws WMSException
	 *             Thrown if an exception occurs.
	 */
	public WmsResponse getRequest() throws WMSException {
		// statuscode is read after doGet returns, so it reflects the last response, including one
		// reached through a followed redirect.
		Object response = doGet();
		return new WmsResponse(statuscode, response);
	}

	/**
	 * Does a get request.
	 * 
	 * @return the response from the server.
	 * @throws WMSException
	 *             Thrown if an exception occurs.
	 */
	public Object doGet() throws WMSException {
		// Null tables keep the instance's current params and headers.
		return doGet(null, null);
	}

	/**
	 * Does a get request.
	 * 
	 * @param params
	 *            the parameters(field-value table).
	 * @param headers
	 *            the header(field-value table).
	 * @return the response from the server.
	 * @throws WMSException
	 *             thrown if an exception occurs.
	 */
	public Object doGet(Hashtable params, Hashtable headers) throws WMSException {
		StringBuilder response = new StringBuilder();
		BufferedReader reader = null;

		HttpURLConnection uc = null;

		try {
			// Non-null tables replace the instance fields rather than merging with them, and they
			// stay in effect for later calls on this instance.
			if (params != null) {
				this.params = params;
			}
			if (headers != null) {
				this.headers = headers;
			}

			String paramstring = getParamString();
			if (!CommonUtil.isEmpty(paramstring)) {
				uc = openConnection(url + "?" + paramstring);
			} else {
				uc = openConnection(url);
			}

			uc.setReadTimeout(readTimeOut);
			uc.setConnectTimeout(connectTimeOut);
			uc.setDoInput(true);
			uc.setDoOutput(true);

			uc.setUseCaches(false);
			setHeaders(uc);
			  
			// getResponseCode sends the request and waits for the status, so the status is known
			// before the redirect check and the later connect call finds the connection already
			// open.
			statuscode = uc.getResponseCode();
			

			// On a cross-protocol redirect the url field now holds the Location target and a fresh
			// GET runs through doGet(), reusing this instance's headers and its params (nulled by
			// the check); each further such redirect recurses again.
			if(checkForRequestRedirection(uc)){
				return doGet();
			}else {
				uc.connect();
			}

			// getInputStream throws IOException for statuses of 400 and above, which sends control
			// to the IOException handler below along with the server's error body.
			reader = new BufferedReader(new InputStreamReader(uc.getInputStream(), "UTF-8"));
			String line = null;
			// readLine strips line terminators, so a body "a\nb" accumulates as "ab".
			while ((line = reader.readLine()) != null) {
				response.append(line);
			}

		} catch(WMSException we) {
			// Parameter-encoding failures from getParamString arrive here and are logged and
			// rethrown unchanged.
			logger.log(Level.WARNING, "WMSException in doGet", we);
			throw we;
		} catch (IOException ie) {
			if (uc != null) {
				// statuscode may still be 0, or a previous call's value, if the failure came
				// before getResponseCode returned.
				throw new WMSCommunicationException(statuscode, getErrorStream(uc), "Server not reachable - " + getRestrainedURL(url) + " - " + getExceptionCause(ie));
			}
			throw new WMSCommunicationException("Server not reachable - " + getRestrainedURL(url) + " - "+ getExceptionCause(ie));
		} catch (Exception exp) {
			// Any other failure, such as a ClassCastException from a non-String header value, is
			// reduced to a generic WMSException naming the query-stripped URL.
			throw new WMSException("Communication Error : doGet : {0}", getRestrainedURL(url));
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception exp) {
					disconnect(uc);
				}
			} else {
				disconnect(uc);
			}
		}
		// Callers receive either the object produced by HttpDataWraper.getObject or, when that is
		// null, the raw String.
		Object data = HttpDataWraper.getObject(response.toString());
		return (data != null) ? data : response.toString();
	}

	/**
	 * Does a post request.
	 * 
	 * @return the response from the server.
	 * @throws WMSException
	 *             Thrown if an exception occurs.
	 */
	public WmsResponse postRequest() throws WMSException {
		Object response = doPost();
		return new WmsResponse(statuscode, response);
	}

	/**
	 * Does a post request.
	 * 
	 * @return the response from the server.
	 * @throws WMSException
	 *             Thrown if an exception occurs.
	 */
	public Object doPost() throws WMSException {
		// The cast selects the (Hashtable, Hashtable) overload; a bare null would be ambiguous
		// with doPost(String, Hashtable) and doPost(byte[], Hashtable).
		return doPost((Hashtable) null, null);
	}

	/**
	 * Does a post request. The method buffers each response part that ends
	 * with a delimiter line.
	 * 
	 * @param responseDelimiter
	 *            the line separating the response parts.
	 * @return the response from the server.
	 * @throws WMSException
	 *             Thrown if an exception occurs.
	 */
	public Object doPostAndBufferResponse(String responseDelimiter) throws WMSException {
		StringBuilder response = new StringBuilder();
		List bufferedResponseList = new ArrayList();
		BufferedReader reader = null;

		HttpURLConnection uc = null;

		try {

			// Uses the instance's params and headers as they stand; unlike doPost(Hashtable,
			// Hashtable), this method takes no replacement tables and makes no redirect check.
			uc = openConnection(url);

			uc.setReadTimeout(readTimeOut);
			uc.setConnectTimeout(connectTimeOut);
			uc.setDoInput(true);
			uc.setDoOutput(true);

			uc.setUseCaches(false);
			setHeaders(uc);
			uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// No charset is given, so the platform default applies; the URLEncoder output written
			// here is plain ASCII.
			OutputStreamWriter writer = new OutputStreamWriter(uc.getOutputStream());
			writer.write(getParamString());
			writer.flush();
			writer.close();
			statuscode = uc.getResponseCode();
			reader = new BufferedReader(new InputStreamReader(uc.getInputStream(), "UTF-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				// A delimiter line closes the current part, which is converted, added to the list
				// and replaced by a new builder; e.g. lines "x", "--", "y", "--" with delimiter
				// "--" give a list of the converted "x" and "y".
				if (line.equals(responseDelimiter)) {
					try {
						Object dat = HttpDataWraper.getObject(response.toString());
						bufferedResponseList.add(dat);
						response = new StringBuilder();
						continue;
					} catch (Exception xc) {
						// When conversion throws, the delimiter line falls through and is appended
						// to the current part, which keeps growing until a later delimiter
						// converts successfully.
						logger.log(Level.WARNING, "Exception in doPostAndBufferResponse", xc);
					}
				}
				response.append(line);
			}

		} catch(WMSException we) {
			throw we;
		} catch (IOException ie) {
			if (uc != null) {
				throw new WMSCommunicationException(statuscode, getErrorStream(uc), "Server not reachable - " + getRestrainedURL(url) + " - "+ getExceptionCause(ie));
			}
			throw new WMSCommunicationException("Server not reachable - " + getRestrainedURL(url) + " - "+ getExceptionCause(ie));
		} catch (Exception exp) {
			logger.fine("Communication Error : doPost : " + getRestrainedURL(url) + " : " + getExceptionCause(exp));
			throw new WMSException("Communication Error : doPost : {0}", getRestrainedURL(url));
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception exp) {
					disconnect(uc);
				}
			} else {
				disconnect(uc);
			}
		}
		// Once any part was buffered, the list is returned alone and text after the last delimiter
		// is not included; with no delimiter seen, the whole body is converted as in doPost.
		if (bufferedResponseList.size() > 0) {
			return bufferedResponseList;
		}
		Object data = HttpDataWraper.getObject(response.toString());
		return (data != null) ? data : response.toString();
	}
	
	/**
	 * Does a post request.
	 * 
	 * @param params
	 *            the parameters(field-value table).
	 * @param headers
	 *            the header(field-value table).
	 * @return the response from the server.
	 * @throws WMSException
	 *             Thrown if an exception occurs.
	 */
	public Object doPost(Hashtable params, Hashtable headers)  throws WMSException  {
		StringBuilder response = new StringBuilder();
		BufferedReader reader = null;

		HttpURLConnection uc = null;

		try {
			if (params != null) {
				this.params = params;
			}
			if (headers != null) {
				this.headers = headers;
			}

			// The URL carries no query here; the parameters travel in the form-encoded body
			// written below.
			uc = openConnection(url);

			uc.setReadTimeout(readTimeOut);
			uc.setConnectTimeout(connectTimeOut);
			uc.setDoInput(true);
			uc.setDoOutput(true);

			uc.setUseCaches(false);
			setHeaders(uc);
			// Set after setHeaders, so this replaces any Content-Type the caller placed in the
			// header table.
			uc.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			OutputStreamWriter writer = new OutputStreamWriter(uc.getOutputStream());
			writer.write(getParamString());
			writer.flush();
			writer.close();
			statuscode = uc.getResponseCode();
			// On a cross-protocol redirect the parameters are kept and doPost() posts them again
			// to the new url; each further such redirect recurses.
			if(checkForRequestRedirection(uc)){
				return doPost();
			}
			
			reader = new BufferedReader(new InputStreamReader(uc.getInputStream(), "UTF-8"));

			String line = null;
			while ((line = reader.readLine()) != null) {
				response.append(line);
			}

		} catch(WMSException we) {
			throw we;
		} catch (IOException ie) {
			if (uc != null) {
				throw new WMSCommunicationException(statuscode, getErrorStream(uc), "Server not reachable - " + getRestrainedURL(url) + " - "+ getExceptionCause(ie));
			}
			throw new WMSCommunicationException("Server not reachable - " + getRestrainedURL(url) + " - "+ getExceptionCause(ie));
		} catch (Exception exp) {
			logger.fine("Communication Error : doPost : " + getRestrainedURL(url) + " : " + getExceptionCause(exp));
			throw new WMSException("Communication Error : doPost : {0}", getRestrainedURL(url));
		}  finally {
			if (reader != null) {
				try {
					reader.close();
				} catch(Exception exp) {
					disconnect(uc);
				}
			} else {
				disconnect(uc);
			}
		}
		Object data = HttpDataWraper.getObject(response.toString());
		return (data != null) ? data : response.toString();
	}

	/**
	 * Does a post request.
	 *
	 * @param params	
	 *            the parameters(field-value table).
	 * @param headers
	 *            the header(field-value table).
	 * @param body
	 * 			  Body of the PostMethod.	
	 * @return the response from the server.
	 * @throws WMSException
	 *             Thrown if an exception occurs.
	 */
	public Object doPost(Hashtable params, Hashtable headers, String body)  throws WMSException  {
		// A null contentType makes the four-argument overload fall back to text/html.
		return doPost(params, headers, body, null);
	}

        /**
         * Does a post request.
         *
         * @param params
         *            the parameters(field-value table).
         * @param headers
         *            the header(field-value table).
         * @param body
         *            Body of the PostMethod.
	 * @param contentType
	 *	      String content-type
         * @return the response from the server.
         * @throws WMSException
         *             Thrown if an exception occurs.
         */
	public Object doPost(Hashtable params, Hashtable headers, String body, String contentType)
			throws WMSException {
		StringBuilder response = new StringBuilder();
		BufferedReader reader = null;

		HttpURLConnection uc = null;

		try {
			if (params != null) {
				this.params = params;
			}
			if (headers != null) {
				this.headers = headers;
			}

			// Unlike the two-table doPost, parameters go into the query string here, and the
			// request body carries only the given text.
			String paramstring = getParamString();
			if (!CommonUtil.isEmpty(paramstring)) {
				uc = openConnection(url + "?" + paramstring);
			} else {
				uc = openConnection(url);
			}

			uc.setReadTimeout(readTimeOut);
			uc.setConnectTimeout(connectTimeOut);
			uc.setDoInput(true);
			uc.setDoOutput(true);

			uc.setUseCaches(false);
			setHeaders(uc);
			
			if (!CommonUtil.isEmpty(body)) {
				if (!CommonUtil.isEmpty(contentType)) {
					// Set after setHeaders, so an explicit contentType wins over a Content-Type
					// entry in the header table; without one, text/html is forced.
					uc.setRequestProperty("Content-Type", contentType);
				} else {
					uc.setRequestProperty("Content-Type", "text/html; charset=utf-8");
				}
				// The length counts UTF-8 bytes, not characters: "é" is one character but gives
				// Content-Length 2, matching the UTF-8 writer below.
				uc.setRequestProperty("Content-Length", "" + body.getBytes("UTF-8").length);
				OutputStreamWriter writer = new OutputStreamWriter(uc.getOutputStream(), "UTF-8");
				writer.write(body);
				writer.flush();
				writer.close();
			} else {
				// With an empty or null body, an empty request is still sent and declared as zero
				// length.
				uc.setRequestProperty("Content-Type", "text/html; charset=utf-8");
				uc.setRequestProperty("Content-Length", "0");
				OutputStreamWriter writer = new OutputStreamWriter(uc.getOutputStream());
				writer.close();
			}
			
			statuscode = uc.getResponseCode();

			reader = new BufferedReader(new InputStreamReader(uc.getInputStream(), "UTF-8"));

			String line = null;
			while ((line = reader.readLine()) != null) {
				response.append(line);
			}

		} catch (IOException ie) {
			if (uc != null) {
				throw new WMSCommunicationException(statuscode, getErrorStream(uc), "Server not reachable - " + getRestrainedURL(url) + " - "+ getExceptionCause(ie));
			}
			throw new WMSCommunicationException("Server not reachable - " + getRestrainedURL(url) + " - "+ getExceptionCause(ie));
		} catch (Exception exp) {
			logger.fine("Communication Error : doPost : " + getRestrainedURL(url) + " : " + getExceptionCause(exp));
			throw new WMSException("Communication Error : doPost : {0}", getRestrainedURL(url));
		}  finally {
			if (reader != null) {
				try {
					reader.close();
				} catch(Exception exp) {
					disconnect(uc);
				}
			} else {
				disconnect(uc);
			}
		}
		Object data = HttpDataWraper.getObject(response.toString());
		return (data != null) ? data : response.toString();
	}
		
	
	/**
	 * Does a delete request.
	 * 
	 * @throws WMSException
	 *             Thrown if an exception occurs.
	 */
	public Object doDelete() throws WMSException {
		return doDelete((Hashtable) null, null);
	}
	
	/**
	 * Does a delete request.
	 * 
	 * @param params
	 *            the parameters(field-value table).
	 * @param headers
	 *            the header(field-value table).
	 * @return the response from the server.
	 * @throws WMSException
	 *             thrown if an exception occurs.
	 */
	public Object doDelete(Hashtable params, Hashtable headers) throws WMSException {
		StringBuilder response = new StringBuilder();
		BufferedReader reader = null;

		HttpURLConnection uc = null;

		try {
			if (params != null) {
				this.params = params;
			}
			if (headers != null) {
				this.headers = headers;
			}

			String paramstring = getParamString();
			if (!CommonUtil.isEmpty(paramstring)) {
				uc = openConnection(url + "?" + paramstring);
			} else {
				uc = openConnection(url);
			}
			
			// Set before any I/O, since HttpURLConnection rejects method changes once connected;
			// DoOutput is left unset and no body is written.
			uc.setRequestMethod("DELETE");
			uc.setReadTimeout(readTimeOut);
			uc.setConnectTimeout(connectTimeOut);
			uc.setUseCaches(false);
			setHeaders(uc);
			statuscode = uc.getResponseCode();

			reader = new BufferedReader(new InputStreamReader(uc.getInputStream(), "UTF-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				response.append(line);
			}
		} catch (IOException ie) {
			if (uc != null) {
				throw new WMSCommunicationException(statuscode, getErrorStream(uc), "Server not reachable - " + getRestrainedURL(url) + " - "+ getExceptionCause(ie));
			}
			throw new WMSCommunicationException("Server not reachable - " + getRestrainedURL(url) + " - "+ getExceptionCause(ie));
		} catch (Exception exp) {
			logger.fine("Communication Error : doDelete : " + getRestrainedURL(url) + " : " + getExceptionCause(exp));
			throw new WMSException("Communication Error : doDelete : {0}", getRestrainedURL(url));
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception exp) {
					disconnect(uc);
				}
			} else {
				disconnect(uc);
			}
		}

		Object data = HttpDataWraper.getObject(response.toString());
		return (data != null) ? data : response.toString();
	}
	
	

	/**
	 * Puts a resource on the server.
	 * 
	 * @param body
	 *            body of the request.
	 * @param headers
	 *            the header(field-value table).
	 * @return the response from the server.
	 * @throws WMSException
	 *             thrown if an exception occurs.
	 */
	public Object doPut(String body, Hashtable headers) throws WMSException {
		StringBuilder response = new StringBuilder();
		BufferedReader reader = null;

		HttpURLConnection uc = null;

		try {
			// Only headers can be replaced here; the query string comes from whatever params the
			// instance already holds.
			if (headers != null) {
				this.headers = headers;
			}

			String paramstring = getParamString();
			if (!CommonUtil.isEmpty(paramstring)) {
				uc = openConnection(url + "?" + paramstring);
			} else {
				uc = openConnection(url);
			}

			uc.setRequestMethod("PUT");
			uc.setReadTimeout(readTimeOut);
			uc.setConnectTimeout(connectTimeOut);
			uc.setDoInput(true);
			uc.setDoOutput(true);
			uc.setUseCaches(false);
			setHeaders(uc);

			// A null body makes write throw NullPointerException, which the generic handler turns
			// into WMSException.
			OutputStreamWriter writer = new OutputStreamWriter(uc.getOutputStream(), "UTF-8");
			writer.write(body);
			writer.flush();
			writer.close();
			statuscode = uc.getResponseCode();

			reader = new BufferedReader(new InputStreamReader(uc.getInputStream(), "UTF-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				response.append(line);
			}
		} catch (IOException ie) {
			if (uc != null) {
				throw new WMSCommunicationException(statuscode, getErrorStream(uc), "Server not reachable - " + getRestrainedURL(url) + " - "+ getExceptionCause(ie));
			}
			throw new WMSCommunicationException("Server not reachable - " + getRestrainedURL(url) + " - "+ getExceptionCause(ie));
		} catch (Exception exp) {
			logger.fine("Communication Error : doPut : " + getRestrainedURL(url) + " : " + getExceptionCause(exp));
			throw new WMSException("Communication Error : doPut : {0}", getRestrainedURL(url));
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception exp) {
					disconnect(uc);
				}
			} else {
				disconnect(uc);
			}
		}

		Object data = HttpDataWraper.getObject(response.toString());
		return (data != null) ? data : response.toString();
	}
	
	/**
	 * Stores the text body for the next doPost(Hashtable) call; the value stays until it is
	 * replaced.
	 */
	private void setPostBody(String body){
		postStringBody = body;
	}
	
	private void setPostBody(byte[] body){
		postByteBody = body;
	}
	
	/**
	 * Posts to the server.
	 * 
	 * @param body
	 *            body of the request.
	 * @param headers
	 *            the header(field-value table).
	 * @return the response from the server.
	 * @throws WMSException
	 *             thrown if an exception occurs.
	 */
	public Object doPost(String body, Hashtable headers) throws WMSException {
		// If the instance already holds a non-empty byte body, a non-empty text body here makes
		// the following doPost(Hashtable) throw "PostBody set multiple times".
		setPostBody(body);
		return doPost(headers);
	}
	
	/**
	 * The bytes are sent as given, with no charset conversion.
	 */
	public  Object doPost(byte[] body, Hashtable headers) throws WMSException {
		setPostBody(body);
		return doPost(headers);
	}

	/**
	 * Returns the live table, so changes made through it affect later requests.
	 */
	public Hashtable getHeaders() {
		return headers;
	}

	/**
	 * Sends the byte body when it is non-empty, otherwise the UTF-8 text body, or an empty body
	 * when neither was set.
	 */
	public Object doPost(Hashtable headers) throws WMSException {
		StringBuilder response = new StringBuilder();
		BufferedReader reader = null;
		HttpURLConnection uc = null;
				
		// This check runs before the try block, so its WMSException reaches the caller without the
		// communication-error wrapping.
		if(!postStringBody.equals("") && postByteBody.length > 0){
			throw new WMSException("PostBody set multiple times");
		}
		
		try {

			if (headers != null) {
				this.headers = headers;
			}

			uc = openConnection(url);
			uc.setReadTimeout(readTimeOut);
			uc.setConnectTimeout(connectTimeOut);
			uc.setDoInput(true);
			uc.setDoOutput(true);
			uc.setUseCaches(false);
			setHeaders(uc);
			
			// The default form type is added only when the table lacks the exact key
			// "Content-Type".
			if(!this.headers.containsKey("Content-Type")){
				uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			}
			if(postByteBody.length>0){
			    OutputStream writer = uc.getOutputStream();
				writer.write(postByteBody);
				writer.flush();
				writer.close();
			} else{
			    OutputStreamWriter writer = new OutputStreamWriter(uc.getOutputStream(), "UTF-8");
				if(!postStringBody.equals(""))
					writer.write(postStringBody);
				else
					writer.write("");
				writer.flush();
				writer.close();
			}
			
			 statuscode = uc.getResponseCode();
			reader = new BufferedReader(new InputStreamReader(uc.getInputStream(), "UTF-8"));

			String line = null;
			while ((line = reader.readLine()) != null) {
				response.append(line);
			}

		} catch (IOException ie) {
			if (uc != null) {
				throw new WMSCommunicationException(statuscode, getErrorStream(uc), "Server not reachable - " + getRestrainedURL(url) + " - "+ getExceptionCause(ie));
			}
			throw new WMSCommunicationException("Server not reachable - " + getRestrainedURL(url) + " - "+ getExceptionCause(ie));
		} catch (Exception exp) {
			logger.fine("Communication Error : doPost : " + getRestrainedURL(url) + " : " + getExceptionCause(exp));
			throw new WMSException("Communication Error : doPost : {0}", getRestrainedURL(url));
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception exp) {
					disconnect(uc);
				}
			} else {
				disconnect(uc);
			}
		}

		Object data = HttpDataWraper.getObject(response.toString());
		return (data != null) ? data : response.toString();
	}
	/**
	 * Posts the given text as UTF-8 using the instance's headers and url; parameters are not sent
	 * and no redirect check is made.
	 */
	public Object doPost(String body) throws WMSException {

		StringBuilder response = new StringBuilder();
		BufferedReader reader = null;
		HttpURLConnection uc = null;

		try {

			uc = openConnection(url);
			uc.setReadTimeout(readTimeOut);
			uc.setConnectTimeout(connectTimeOut);
			uc.setDoInput(true);
			uc.setDoOutput(true);
			uc.setUseCaches(false);
			setHeaders(uc);
			
			if(!headers.containsKey("Content-Type")){
				uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			}

			OutputStreamWriter writer = new OutputStreamWriter(uc.getOutputStream(), "UTF-8");
			writer.write(body);
			writer.flush();
			writer.close();
			statuscode = uc.getResponseCode();
			reader = new BufferedReader(new InputStreamReader(uc.getInputStream(), "UTF-8"));

			String line = null;
			while ((line = reader.readLine()) != null) {
				response.append(line);
			}

		} catch (IOException ie) {
			if (uc != null) {
				throw new WMSCommunicationException(statuscode, getErrorStream(uc), "Server not reachable - " + getRestrainedURL(url) + " - "+ getExceptionCause(ie));
			}
			throw new WMSCommunicationException("Server not reachable - " + getRestrainedURL(url) + " - "+ getExceptionCause(ie));
		} catch (Exception exp) {
			logger.fine("Communication Error : doPost : " + getRestrainedURL(url) + " : " + getExceptionCause(exp));
			throw new WMSException("Communication Error : doPost : {0}", getRestrainedURL(url));
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception exp) {
					disconnect(uc);
				}
			} else {
				disconnect(uc);
			}
		}

		Object data = HttpDataWraper.getObject(response.toString());
		return (data != null) ? data : response.toString();
	}

	/**
	 * Gets an InputStream set with the get response.
	 * 
	 * @return the InputStream set with the response
	 * @throws WMSException
	 *             thrown if an exception occurs.
	 */
	public InputStream getStream() throws WMSException {
		HttpURLConnection uc = null;

		try {
			String paramstring = getParamString();
			if (!CommonUtil.isEmpty(paramstring)) {
				uc = openConnection(url + "?" + paramstring);
			} else {
				uc = openConnection(url);
			}

			uc.setReadTimeout(readTimeOut);
			uc.setConnectTimeout(connectTimeOut);
			uc.setDoInput(true);
			uc.setDoOutput(true);
			uc.setUseCaches(false);
			setHeaders(uc);
			statuscode = uc.getResponseCode();
			// These three statuses raise a WMSException whose message is the status number, e.g.
			// "503"; other error statuses fail in getInputStream and become
			// WMSCommunicationException carrying the error body.
			if(statuscode == 404 || statuscode == 409 || statuscode == 503){
				throw new WMSException(""+statuscode);
			}
			uc.connect();
			// The stream is handed to the caller still open, and closing it is the caller's job.
			return uc.getInputStream();

		} catch(WMSException we) {
			logger.log(Level.WARNING, "WMSException in getStream", we);
			throw we;
		} catch (IOException ie) {
			if (uc != null) {
				throw new WMSCommunicationException(statuscode, getErrorStream(uc), "Server not reachable - " + getRestrainedURL(url) + " - "+ getExceptionCause(ie));
			}
			throw new WMSCommunicationException("Server not reachable - " + getRestrainedURL(url) + " - "+ getExceptionCause(ie));
		} catch (Exception exp) {
			logger.fine("Communication Error : getStream : " + getRestrainedURL(url) + " : " + getExceptionCause(exp));
			throw new WMSException("Communication Error : getStream : {0}", getRestrainedURL(url));
		}
	}

	/**
	 * Gets a URLConnection
	 * 
	 * @return the connected URLConnection
	 * @throws WMSException
	 *             thrown if an exception occurs.
	 */
	public URLConnection getConnection() throws WMSException {
		return getConnection(false);
	}

	/**
	 * Gets a URLConnection
	 * 
	 * @param includeparams
	 *            <tt>true</tt> params will be appended to the url before
	 *            connect.
	 * @return the connected URLConnection
	 * @throws WMSException
	 *             thrown if an exception occurs.
	 */
	public URLConnection getConnection(boolean includeparams) throws WMSException {
		URLConnection uc = null;

		try {
			String paramstring = getParamString();
			// Parameters are appended only when requested; otherwise they are neither in the URL
			// nor written, and the caller writes any body through the returned connection.
			if (includeparams && !CommonUtil.isEmpty(paramstring)) {
				uc = openConnection(url + "?" + paramstring);
			} else {
				uc = openConnection(url);
			}

			uc.setReadTimeout(readTimeOut);
			uc.setConnectTimeout(connectTimeOut);
			uc.setDoInput(true);
			uc.setDoOutput(true);
			uc.setUseCaches(false);
			setHeaders(uc);
			uc.connect();

			return uc;

		} 
			catch (IOException ie) {
				throw new WMSCommunicationException("Server not reachable - " + getRestrainedURL(url) + " - "+ getExceptionCause(ie));
			} catch (Exception exp) {
				logger.fine("Communication Error : getOutputStream : " + url + " : " + getExceptionCause(exp));
			throw new WMSException("Communication Error : getStream : {0}", getRestrainedURL(url));
		}
	}

	/**
	 * Sets the headers in the http connection.
	 */
	protected void setHeaders(URLConnection uc) {
		// Every value is cast to String; a table passed in with non-String values raises
		// ClassCastException, which the request methods turn into a generic WMSException.
		Enumeration e = headers.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String value = (String) headers.get(key);
			uc.setRequestProperty(key, value);
		}
	}

	/**
	 * Gets the parameter string.
	 * 
	 * @return encoded param string
	 * @throws WMSException
	 */
	protected String getParamString() throws WMSException {
		StringBuffer pstr = new StringBuffer();
		// This null check matters after a cross-protocol GET redirect, which sets params to null
		// before doGet() runs again.
		if (params == null) {
			return "";
		}
		Enumeration e = params.keys();
		String key = null;
		String value = null;

		try {

			// The first pair is written without a leading "&" and each later pair with one, so
			// {p1=v1, p2=v2} gives "p1=v1&p2=v2"; Hashtable enumeration order decides which pair
			// comes first.
			if (e.hasMoreElements()) {
				key = (String) e.nextElement();
				value = (String) params.get(key);
				pstr.append(URLEncoder.encode(key, "UTF-8"));
				pstr.append("=");
				// URLEncoder uses form encoding, so a space becomes "+" and "&" becomes "%26"; a
				// null value throws NullPointerException, reported below with the key and value.
				pstr.append(URLEncoder.encode(value, "UTF-8"));
			}
			while (e.hasMoreElements()) {
				key = (String) e.nextElement();
				value = (String) params.get(key);
				pstr.append("&");
				pstr.append(URLEncoder.encode(key, "UTF-8"));
				pstr.append("=");
				pstr.append(URLEncoder.encode(value, "UTF-8"));
			}
		} catch (Exception exp) {
			throw new WMSException("Invalid param / value [" + key + "]=" + value);
		}

		return pstr.toString();
	}

	/**
	 * Get the HTTP Status code.
	 * 
	 * @return HTTP Status code.
	 */
	public int getStatusCode() {
		return statuscode;
	}

	/**
	 * Get the Tracking Id.
	 * 
	 * @return Tracking Id.
	 */
	public String getTrackingId() {
		return trackingId;
	}
	
	/**
	 * Chooses the route from noproxy and proxy; the cast expects an http or https URL, and any
	 * other scheme fails the cast into the caller's generic handler.
	 */
	protected HttpURLConnection openConnection(String url) throws Exception{
		if(noproxy){
			return (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
		} else if(proxy == null){
			return (HttpURLConnection) new URL(url).openConnection();
		} else{
			return (HttpURLConnection) new URL(url).openConnection(proxy);
		}
	}

	/**
	 * Test method
	 * 
	 * @param args
	 *            args
	 */
	public static void main(String[] args) throws Exception {
		// Ad-hoc check that posts two form parameters to a local endpoint and prints the converted
		// reply.
		HttpConnection con = new HttpConnection("http://localhost:6060/testsv1");
		con.addParameter("p1", "v1");
		con.addParameter("p2", "v2");
		System.out.println(con.doPost());

	}
	
	
	protected String getRestrainedURL(String url) {
		return eraseURI(url);
		
	}
	
	private String eraseURI(String url) {
		try {
			return url.replaceAll("[?][-a-zA-Z0-9+&@#?/%=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]", "");
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Reads the server's error body fully into memory and returns it as a fresh byte stream, so
	 * the exception can carry it after the connection is gone; a null error stream or any read
	 * failure yields an empty stream.
	 */
	private InputStream getErrorStream(HttpURLConnection uc) {
		try {
			StringBuilder error_response = new StringBuilder();
			InputStream stream = uc.getErrorStream();
			BufferedReader err_reader = new BufferedReader(
					new InputStreamReader(stream, "UTF-8"));

			String line = null;
			while ((line = err_reader.readLine()) != null) {
				error_response.append(line);
			}
			return new ByteArrayInputStream(error_response.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			return new ByteArrayInputStream(new byte[] {});
		}
	}
	
	private void disconnect(HttpURLConnection uc) {
	}
	
	protected String getExceptionCause(Exception ex) {
		// Uses the exception's toString, class name plus message, with query strings stripped so
		// parameter values do not reappear in logs or exceptions.
		return eraseURI(""+ex);
	}
	
	/**
	 * The caller must write exactly contentLength bytes to the connection's output stream;
	 * fixed-length mode lets the body stream out without being buffered in memory first.
	 */
	public HttpURLConnection getStreamingConnection(boolean includeparams, long contentLength) throws WMSException, HttpRetryException {
		HttpURLConnection uc = null;
		try {
			
			String paramstring = getParamString();
			
			if ( includeparams && !CommonUtil.isEmpty(paramstring)) {
				uc = openConnection(url + "?" + paramstring);
			} else {
				uc = openConnection(url);
			}
			
			uc.setReadTimeout(readTimeOut);
			uc.setConnectTimeout(connectTimeOut);
			// Must come before connect, since HttpURLConnection rejects streaming-mode changes on
			// an open connection.
			uc.setFixedLengthStreamingMode(contentLength);
			uc.setDoInput(true);
			uc.setDoOutput(true);
			uc.setUseCaches(false);
			setHeaders(uc);
			uc.connect();
			return uc;
		} catch(HttpRetryException hr) {
			logger.log(Level.WARNING, "Http Retry Exception: ", hr);
			throw new WMSException("HTTP Retry Exception - " + hr); 
		} catch (IOException ie) {
			throw new WMSCommunicationException("Server not reachable - "
					+ getRestrainedURL(url) + " - " + getExceptionCause(ie));
		} catch (Exception exp) {
			logger.fine("Communication Error : getOutputStream : " + url + " : " + getExceptionCause(exp));
			throw new WMSException("Communication Error : getStream : {0}", getRestrainedURL(url));
		}	
	}

	
	public HttpURLConnection getChunkedStreamingConnection(boolean includeparams) throws WMSException {
		HttpURLConnection uc = null;
		try {
			
			String paramstring = getParamString();
			
			if ( includeparams && !CommonUtil.isEmpty(paramstring)) {
				uc = openConnection(url + "?" + paramstring);
			} else {
				uc = openConnection(url);
			}
			
			uc.setReadTimeout(readTimeOut);
			uc.setConnectTimeout(connectTimeOut);
			// The body goes out in chunks of 10000 bytes, so its total length need not be known in
			// advance.
			uc.setChunkedStreamingMode(10000);
			uc.setDoInput(true);
			uc.setDoOutput(true);
			uc.setUseCaches(false);
			setHeaders(uc);
			uc.connect();
			return uc;
		}catch(HttpRetryException hr) {
			logger.log(Level.WARNING, "Http Retry Exception: ", hr);
			throw new WMSException("HTTP Retry Exception - " + hr); 
		}
		catch (IOException ie) {
			throw new WMSCommunicationException("Server not reachable - "
					+ getRestrainedURL(url) + " - " + getExceptionCause(ie));
		} catch (Exception exp) {
			logger.fine("Communication Error : getOutputStream : " + url + " : " + getExceptionCause(exp));
			throw new WMSException("Communication Error : getStream : {0}", getRestrainedURL(url));
		}	
	}
	
	/**
     * check if status code is with in series of redirection; if the target
     * uses another protocol, the url is switched to the target location
     * */
	private boolean checkForRequestRedirection(HttpURLConnection uc) {
		// HttpURLConnection follows same-protocol redirects on its own by default but stops when
		// the target switches protocol, such as http to https; only that case, for 301, 307 or
		// 308, is handled here.
		if(statuscode != 200 && followRedirects == true){
			if (statuscode == 301 || statuscode == 307 || statuscode == 308) {
				if(!isSameProtocol(uc)) {
				if(uc.getRequestMethod().equals("GET")) {
					// For GET the parameters are dropped, so the repeated doGet() requests the
					// Location as given rather than appending the query again; POST keeps them to
					// resend as the body.
					params = null;
				}
					String targetLocation = uc.getHeaderField("Location");
					logger.log(Level.INFO, "WMS Request Redirection -> STATUS: {0}, REDIRECTION: {1} -> {2}", new Object[]{statuscode, getRestrainedURL(url), getRestrainedURL(targetLocation)});
					// The url field is overwritten, so every later call on this instance also goes
					// to the new location.
					url = targetLocation;
					return true;
				}
			}
		}
		return false;
	}
	
	
	private boolean isSameProtocol(HttpURLConnection uc) {
		try {
			String targetLocation = uc.getHeaderField("Location");
			String targetProtocol = targetLocation.split(":")[0];
			logger.log(Level.INFO, "WMS Request Redirection -> REDIRECTION: {0} -> {1}", new Object[]{uc.getURL().getProtocol(), targetProtocol});
			if(!targetProtocol.equals(uc.getURL().getProtocol())){
				return false;
			}
		} catch(Exception exc) {
			logger.log(Level.SEVERE, "Error while Request Redirection : ", exc);
		}
		return true;
	}

   
}
