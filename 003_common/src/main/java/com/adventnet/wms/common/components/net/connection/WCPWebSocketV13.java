/*
 * Runs a client WebSocket connection (protocol version 13) over a plain, proxied or TLS socket for
 * a WCPBIOClientConn, which supplies outgoing data and receives incoming messages and lifecycle
 * callbacks. connect starts a read thread that opens the socket, performs the HTTP upgrade
 * handshake, marks the connection connected, starts a write thread and then reads frames until
 * close or failure. The write thread turns the hold, resume and close flags and the connection's
 * queued data into masked frames, sends a "-" frame when idle past the ping interval, and waits on
 * a condition while the connection is paused. Both threads share conStatus, the socket streams
 * and, when negotiated, one Inflater and one Deflater, and each ends in handleClose, which
 * performs teardown once.
 */
package com.adventnet.wms.common.components.net.connection;

import com.adventnet.wms.common.Base64;
import com.adventnet.wms.common.components.net.WCPConfManager;
import com.adventnet.wms.common.components.net.exception.WCPException;
import com.adventnet.wms.common.components.net.stats.WCPStats;
import com.adventnet.wms.common.components.net.util.WCPAdminUtil;
import com.adventnet.wms.common.exception.WMSCommunicationException;
import com.adventnet.wms.common.websocket.WebSocket;
import com.adventnet.wms.common.websocket.WebSocketHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public class WCPWebSocketV13 extends WebSocket
{
	private static Logger logger = Logger.getLogger(WCPWebSocketV13.class.getName());
	private URI uri = null;
	private CharBuffer headerBuffer = CharBuffer.allocate( 1024 );
	private String cookie = null;
	private String host = null;
	private int port = -1;

	private boolean isSSL = false;
	/**
	 * Holds one of the Status constants; both worker threads write it, and isOpen and isHold read
	 * it.
	 */
	private int conStatus = 0;
	/**
	 * Set by doConnect: it stays true when the socket or its streams could not be obtained, so
	 * callers can tell a connect failure from a handshake failure through isConnectException.
	 */
	private boolean isConnectException = false;

	private Socket socket = null;
	private InputStream in = null;
	private OutputStream out = null;

	private ReadThread readThread;
	private WriteThread writeThread;
	
	/**
	 * Seeded with the construction time; supplies the handshake key and the four-byte mask of each
	 * outgoing frame.
	 */
	private Random random = new Random(System.currentTimeMillis());
	private static String newline = "\r\n";
	private static int version = 13;
	/**
	 * In seconds; used as the idle ping period, as the poll timeout (times 1000) and as the paused
	 * wait.
	 */
	private static long pingInterval = 15;

	/**
	 * Becomes true only after the server's upgrade response names permessage-deflate; the inflater
	 * and deflater are created at that point and stay null otherwise.
	 */
	private boolean isCompressionEnabled = false;
	private boolean tryCompression = true;
	private Inflater inflater;
	private Deflater deflater;

	/**
	 * Requests from hold, resume and close; on each pass the write thread checks them in that
	 * order and clears the one it acts on.
	 */
	private boolean hold_set = false;
	private boolean resume_set = false;
	private boolean close_set = false;
	
	private WCPBIOClientConn wcpConn;
	/**
	 * Set once by handleClose; both thread loops stop when they see it.
	 */
	private boolean closed = false;
	private ReentrantLock writeLock = new ReentrantLock();
	/**
	 * The write thread waits on this while the stream is paused; resumeWrite and signalWrite
	 * signal it under writeLock.
	 */
	private Condition holdwrite = writeLock.newCondition();
	
	private int maxdataperread = 1024;
	/**
	 * Scratch buffer that every ReadFrame reuses; payloads larger than it are read in pieces of at
	 * most maxdataperread bytes.
	 */
	private byte[] readData = new byte[maxdataperread];
	
	private int proxyPort = -1;
	private String proxyHost = null;
	private Proxy proxy = null;
	
	public WCPWebSocketV13( String url, WCPBIOClientConn wcpConn) throws WCPException
	{
		this( url, wcpConn, true );
	}

	public WCPWebSocketV13( String url, WCPBIOClientConn wcpConn, boolean tryCompression ) throws WCPException
	{
		try
		{
			uri = new URI( url );
			this.wcpConn = wcpConn;

			this.tryCompression = tryCompression;
			if( !( uri.getScheme().equals( "ws" ) || uri.getScheme().equals( "wss" ) ) )
				throw new WCPException( "Invalid url" );

			isSSL = uri.getScheme().equals( "wss" );
			port = uri.getPort();
			if( port == -1 )
			{
				if( isSSL )
					port = 443;
				else
					port = 80;
			}
			host = uri.getHost();
			
			if(wcpConn.isProxyEnabled()){
				proxy = wcpConn.getProxy();
				proxyPort = wcpConn.getProxyPort();
				proxyHost = wcpConn.getProxyHost();
			}
		}
		catch( URISyntaxException use )
		{
			throw new WCPException( "Invalid Url" );
		}
		catch( Exception e )
		{
			throw new WCPException( "Exception : " + e.getMessage() );
		}
	}

	public void setHandler( WebSocketHandler callbackHandler )
	{
		// not used
	}

	/**
	 * Joins pairs with "; ", so adding a=1 and then b=2 gives "a=1; b=2". The value is sent once,
	 * as the Cookie header during the handshake, so cookies added after that have no effect.
	 */
	public void addCookie( String key, String value )
	{
		if( cookie != null )
			cookie += "; " + key + "=" + value;
		else
			cookie = key + "=" + value;
	}

	/**
	 * Returns at once unless the status is NOT_CONNECTED. The socket, the handshake and the write
	 * thread are all set up asynchronously on the read thread, so success or failure is reported
	 * later through the connection's callbacks.
	 */
	public void connect() throws WMSCommunicationException
	{
		if( conStatus != Status.NOT_CONNECTED )
			return;

		if( host == null )
			throw new WMSCommunicationException( "Invalid host " + host);

		if( port < 0 )
			throw new WMSCommunicationException( "Invalid port " + port );

		readThread = new ReadThread();
		readThread.start();
	}

	public boolean isOpen()
	{
		return conStatus == Status.CONNECTED;
	}

	private boolean isHold()
	{
		return conStatus == Status.HOLD;
	}
	
	public boolean write( String msg ) throws WMSCommunicationException
	{
		return true;
	}

	public boolean writeBinary( byte[] data ) throws WMSCommunicationException
	{
		return true;
	}

	/**
	 * Only sets a flag: the write thread sends the hold frame and switches the status to HOLD on
	 * its next pass, so isOpen stays true until then. Ignored unless currently connected.
	 */
	public void hold()
	{
		if( isOpen() )
			hold_set = true;
	}

	/**
	 * Ignored unless the status is HOLD; the write thread then sends the resume frame and sets
	 * CONNECTED.
	 */
	public void resume()
	{
		if( isHold() )
			resume_set = true;
	}

	/**
	 * The write thread sends a close frame, marks the status CLOSED, sleeps half a second and
	 * exits, which triggers handleClose.
	 */
	public void close()
	{
		close_set = true;
	}

	/**
	 * Owns the connection lifecycle: the handshake must finish before the write thread exists, so
	 * no frame can be written before the upgrade completes.
	 */
	class ReadThread extends Thread
	{
		public ReadThread()
		{
			this.setName("WCP/"+wcpConn.getPoolName()+"-"+wcpConn.getPrd()+"-"+wcpConn.getRemoteIP()+"-"+wcpConn.getSID()+"-"+"read_thread");
		}
		
		@Override
		public void run()
		{
			long startTime = System.currentTimeMillis();
			try
			{
				doConnect();
				doHandshake();
				conStatus = Status.CONNECTED;
				writeThread = new WriteThread();
				writeThread.start();
				wcpConn.onConnect();

				// Text frames go to the connection as raw bytes. Binary and other frames with a
				// payload are read and dropped, and a close frame ends the loop.
				while( !closed )
				{
					ReadFrame rf = new ReadFrame();
					int len = rf.readFully();

					if( rf.isCloseFrame() )
					{
						conStatus = Status.CLOSED;
						return;
					}
					else if( len < 0 )
					{
						conStatus = Status.ERROR;
						return;
					}
					else if( len == 0 )
						continue;
					else if( rf.isTextFrame() )
					{
						wcpConn.onMessage(rf.getData());
					}

					rf.clear();
				}
			}
			catch( Exception e )
			{
				// Any failure, including a failed connect or handshake, is logged and recorded
				// with the elapsed time, and its message becomes the connection's close reason.
				try
				{
					logger.log( Level.SEVERE, "EXCEPTION - Read Thread Closed. ThreadName={0}  Exception: {1}", new Object[]{Thread.currentThread().getName(), e.getMessage()});
					if(wcpConn!=null){
						WCPStats.addWSCloseStats("read_thread", wcpConn.getApiname(), wcpConn.getPrd(), wcpConn.getPoolName(), wcpConn.getRemoteIP(), e.getMessage(), getName(), System.currentTimeMillis()-startTime);
						wcpConn.setCloseReason(e.getMessage());
					}					
				}
				catch(Exception e1)
				{
					logger.log( Level.SEVERE, "Exception in Read Close. ThreadName="+ Thread.currentThread().getName(),e1);
				}
			}
			catch( Error e )
			{
				logger.log( Level.SEVERE, "ERROR - Read Thread Closed. ThreadName="+ Thread.currentThread().getName(), e );
			}
			finally
			{
				// Runs on every exit, so the status ends as ABORTED even after a close frame set
				// CLOSED; handleClose then tears down both threads.
				conStatus = Status.ABORTED;
				logger.log( Level.INFO, "HB--> Read Thread Closed. ThreadName={0}",Thread.currentThread().getName());
				handleClose();
			}
		}
	}

	/**
	 * Sends frames built from the control flags or from polled data, and keeps the link alive. A
	 * send failure ends the thread, while an Error is logged and the loop continues.
	 */
	class WriteThread extends Thread
	{
		public WriteThread()
		{
			this.setName("WCP/"+wcpConn.getPoolName()+"-"+wcpConn.getPrd()+"-"+wcpConn.getRemoteIP()+"-"+wcpConn.getSID()+"-"+"write_thread");
		}
		/**
		 * Time of the last idle "-" frame; its starting value of zero makes the first idle pass
		 * send one at once.
		 */
		private long lastPingTime = 0;
		@Override
		public void run()
		{
			long startTime = System.currentTimeMillis();
			try
			{
				WriteFrame wf;
				while( !closed )
				{	
					byte[] data = null;
					wf = null;
					try
					{
					
						// Control requests take priority over queued data. A frame that cannot be
						// built is logged, and the pass continues with wf still null, as if
						// nothing were queued.
						try{
							if( hold_set )
							{
								wf = new WriteFrame( OPCode.BINARY, "." );
								conStatus = Status.HOLD;
								hold_set = false;
							}
							else if( resume_set )
							{
								wf = new WriteFrame( OPCode.BINARY, "," );
								conStatus = Status.CONNECTED;
								resume_set = false;
							}
							else if( close_set )
							{
								wf = new WriteFrame( OPCode.CLOSE, "" );
								close_set = false;
							}
							else
							{
								// With the default interval this passes 15000; a null result means
								// there is no data and leads to the idle branch.
								data = wcpConn.poll( pingInterval * 1000 );
								if(data!=null){
									wf = new WriteFrame( OPCode.BINARY, data);
								}
							}
						}
						catch(Exception ex){
							logger.warning("[Exception - creating new WriteFrame][" +ex.getMessage()+"]");
						}

						// While on hold with nothing to send, the pass does nothing, so no ping
						// frame goes out during a hold.
						if( wf != null ||isHold() )
						{
							if(wf!=null){
								writeBytes( wf.getBytes() );
								wcpConn.punchWCPDataSizeStats(wf.getBytes().length, "success");
								if(wf.isCloseFrame() )
								{
									conStatus = Status.CLOSED;
									try
									{
										// The half-second pause before returning gives the close
										// frame time to leave before handleClose closes the
										// socket.
										Thread.sleep(500);
									}
									catch( Exception e )
									{}
									return;
								}		
							}
						}
						else
						{
							// Sends "-" when more than pingInterval seconds have passed since the
							// last one, for example once per 15-second poll timeout when no data
							// is queued.
							if(System.currentTimeMillis() - lastPingTime > pingInterval * 1000){
								lastPingTime = System.currentTimeMillis();
								wf = new WriteFrame( OPCode.BINARY, "-" );
								writeBytes( wf.getBytes() );
							}
							
							//Waiting for ACK from server
							if(wcpConn.isPaused() && wcpConn.isAckQueueEmpty()){
								// Blocks for up to pingInterval seconds while the connection
								// reports paused with an empty ack queue. resumeWrite or
								// signalWrite wakes it earlier, and the loop then rechecks
								// everything.
								writeLock.lock();
								try{
									logger.info("HB--> connection is paused poolName="+wcpConn.getPoolName()+" remoteIp="+wcpConn.getRemoteIP()+" sid="+wcpConn.getSID());
									holdwrite.await(pingInterval, TimeUnit.SECONDS);
								}catch(InterruptedException e){
									logger.log(Level.SEVERE, "HB_ERR--> InterruptedException", e);
								}finally{
									writeLock.unlock();
								}
							}
						}
					}
					catch( Exception e )
					{
						// data is null unless the failed frame came from the queue; the packet and
						// its framed size are handed to the connection only when a frame existed.
						try
						{
							logger.log( Level.SEVERE, "EXCEPTION - Write Thread Closed. ThreadName={0}  Exception: {1}", new Object[]{Thread.currentThread().getName(), e.getMessage()});
							if(wcpConn!=null){
								WCPStats.addWSCloseStats("write_thread", wcpConn.getApiname(), wcpConn.getPrd(), wcpConn.getPoolName(), wcpConn.getRemoteIP(), e.getMessage(),getName(), System.currentTimeMillis()-startTime);
								if(wf!=null){
									wcpConn.storeFailedPacket(data,wf.getBytes().length,e);
									wcpConn.setCloseReason(e.getMessage());
								}							
							}
						}
						catch(Exception e1)
						{
							logger.log( Level.SEVERE, "Exception in Write Close. ThreadName="+ Thread.currentThread().getName(),e1);
						}
						return;
					}
					catch( Error e )
					{
						logger.log( Level.SEVERE, "ERROR - Write Thread Closed. ThreadName="+ Thread.currentThread().getName(), e );
					}
				}
			}
			finally
			{
				conStatus = Status.ABORTED;
				logger.log( Level.INFO, "HB--> Write Thread Closed. ThreadName={0}",Thread.currentThread().getName());
				handleClose();
			}
		}
	}

	/**
	 * The wss path uses a default TLS context with HTTPS endpoint identification, so the server
	 * certificate must match the host, and it does not use the proxy. On the plain path a
	 * configured Proxy object is preferred over an HTTP proxy built from the proxy host and port.
	 */
	private void doConnect() throws WCPException
	{
		boolean isConnException = true;
		try
		{
			if( isSSL )
			{
				SSLContext sslCtx = SSLContext.getInstance( "TLS" );
				sslCtx.init( null, null, null );
				SSLSocket sslSocket = (SSLSocket) sslCtx.getSocketFactory().createSocket( host, port );
				SSLParameters sslParams = sslSocket.getSSLParameters();
				sslParams.setEndpointIdentificationAlgorithm( "HTTPS" );
				sslSocket.setSSLParameters( sslParams );
				socket = sslSocket;
			}
			else
			{
				if(wcpConn.isProxyEnabled()){
					if(proxy!=null)
						socket = new Socket(proxy);
					else{
						socket =  new Socket(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
					}
					SocketAddress targetAddress = new InetSocketAddress(host, port);
					socket.connect(targetAddress);
				}
				else{
					socket = new Socket( host, port );
				}
			}
			in = socket.getInputStream();
			out = socket.getOutputStream();
			isConnException = false;
		}
		catch( UnknownHostException uhe )
		{
			throw new WCPException( "Invalid Host : " + uhe );
		}
		catch( IOException ioe )
		{
			throw new WCPException( "IO Exception : " + ioe );
		}
		catch( SecurityException se )
		{
			throw new WCPException( "Secruity Exception : " + se );
		}
		catch( Exception e )
		{
			throw new WCPException( "Exception : " + e.getMessage() );
		}
		finally
		{
			// Set in finally so that it reflects the outcome of every attempt, including attempts
			// that throw.
			isConnectException = isConnException;
		}
	}

	/**
	 * Writes the upgrade request, then reads the response byte by byte up to the blank line. It
	 * rejects the response unless the status is 101 and the Upgrade and Connection headers match.
	 * Only a normal return lets the read thread mark the connection CONNECTED.
	 */
	private void doHandshake() throws WCPException
	{
		try
		{
			// The 1024-character buffer is reused; a request longer than that overflows it and
			// surfaces as a WCPException from the generic catch.
			headerBuffer.clear();

			String path = uri.getPath();
			if( path == null || path.isEmpty() )
				path = "/";
			// The raw query is kept so that already encoded characters are not encoded twice.
			if( uri.getQuery() != null )
				path += "?" + uri.getRawQuery();

			headerBuffer.put( "GET " + path + " HTTP/1.1" + newline );
			appendHeaderValue( "Host", host );
			appendHeaderValue( "Upgrade", "websocket" );
			appendHeaderValue( "Connection", "Upgrade" );
			appendHeaderValue( "Sec-WebSocket-Version", version + "" );
			appendHeaderValue( "Sec-WebSocket-Key", Base64.encodeByte( getRandomBytes( 16 ) ) );
			appendHeaderValue("x-wcp-api-accesstoken", URLEncoder.encode(wcpConn.getAccessToken(), "UTF-8"));
			appendHeaderValue("x-wcp-new-enc",WCPAdminUtil.isNewEncryptionEnabled());
			if( tryCompression )
				appendHeaderValue( "sec-websocket-extensions", "permessage-deflate" );

			// Extra headers come from the parent class's headers table and are sent after the
			// fixed ones.
			@SuppressWarnings("unchecked")
			Enumeration<String> headerKeys = headers.keys();
			while( headerKeys.hasMoreElements() )
			{
				String key = headerKeys.nextElement();
				appendHeaderValue( key, headers.get( key ) );
			}

			if( cookie != null )
				appendHeaderValue( "Cookie", cookie );

			headerBuffer.put( newline );
			// flip limits the buffer to what was written, so toString returns only the request.
			headerBuffer.flip();
			writeBytes( headerBuffer.toString().getBytes( "UTF-8" ) );

			int maxLen = 1024;
			byte[] responseBuffer = new byte[maxLen];
			int pos = 0;

			ArrayList< String > responseHeader = new ArrayList< String >();

			while( true )
			{
				int b = readByte();
				responseBuffer[pos] = (byte) b;

				pos++;
				// A line ends at CR LF. The line is decoded from the whole 1024-byte buffer, and
				// trim strips both the CR LF and the zero bytes after them.
				if( responseBuffer[pos - 1] == 10 && responseBuffer[pos - 2] == 13 )
				{
					String line = new String( responseBuffer, "UTF-8" );
					// The first blank line ends the headers. The first collected line is the
					// status line, and each other line is split on the first ": " and keyed by its
					// lowercased name.
					if( line.trim().equals( "" ) )
					{
						if( responseHeader.size() == 0 )
							throw new WCPException( "Insuffcient response header" );

						String responseStatus = responseHeader.remove( 0 );
						try
						{
						    HashMap<String, String> responseHeaderMap = new HashMap<String, String>();
						    for( String headerLine : responseHeader )
						    {
						        String[] keyValue = headerLine.split( ": ", 2 );
						        responseHeaderMap.put( keyValue[0].toLowerCase(), keyValue[1] );
						    }
						    
							// WCP Security Mechanism
							if(responseHeaderMap.containsKey("x-wcp-failed-status")){
								logger.log(Level.SEVERE, "WCPERR--> Security Failed. error code:{0} remoteip={1} poolName={2} apiname={3} prd={4}", new Object[]{responseHeaderMap.get("x-wcp-failed-status"),wcpConn.getRemoteIP(),wcpConn.getPoolName(),wcpConn.getApiname(),wcpConn.getPrd()});
								WCPStats.addWCPErrorStats("WCPBIOCLientConn.poll", wcpConn.getApiname(), wcpConn.getPrd(), wcpConn.getPoolName(), "[WCP_SECURITY_FAILED][Error Code : "+responseHeaderMap.get("x-wcp-failed-status")+"]");
							}
							
							// Token status 0 continues; 1 fails; 2 asks WCPConfManager to update
							// the token for this api name and then fails; any other number fails
							// as invalid. A non-numeric value fails through the generic catch.
							if(responseHeaderMap.containsKey("x-wcp-accesstoken-verification-status"))
							{
								int accessTokenStatus = Integer.parseInt(responseHeaderMap.get("x-wcp-accesstoken-verification-status"));
								
								switch (accessTokenStatus) 
								{
								case 0:
									logger.info("HB--> WCP accessToken veified successfully. remoteIp="+wcpConn.getRemoteIP()+" poolName="+wcpConn.getPoolName()+" apiName="+wcpConn.getApiname()+" prd="+wcpConn.getPrd()+" accessTokenStatus="+accessTokenStatus);
									break;
								case 1:
									throw new WCPException("WCP accessToken verification failed. remoteIp="+wcpConn.getRemoteIP()+" apiName="+wcpConn.getApiname()+" prd="+wcpConn.getPrd()+" poolName="+wcpConn.getPoolName());
								case 2:
									WCPConfManager.updateAccessToken(wcpConn.getApiname());
									throw new WCPException("WCP accessToken expired. remoteIp="+wcpConn.getRemoteIP()+" apiName="+wcpConn.getApiname()+" prd="+wcpConn.getPrd()+" poolName="+wcpConn.getPoolName());
								default:
									throw new WCPException("Invalid accessToken statusCode:"+accessTokenStatus+"  remoteIp="+wcpConn.getRemoteIP()+" apiName="+wcpConn.getApiname()+" prd="+wcpConn.getPrd()+" poolName="+wcpConn.getPoolName());
								}
							}

							try{
								// Takes the three characters after "HTTP/1.1 ", so "HTTP/1.1 101
								// Switching Protocols" gives 101; a shorter or non-numeric status
								// line fails as an invalid status message.
								int responseStatusCode = Integer.parseInt( responseStatus.substring( 9, 12 ) );
								if( responseStatusCode != 101 )
								{
									if( responseStatusCode == 406 )
										throw new WCPException( "WCPSessionManager is not initialised" );
									else
										throw new WCPException( "Invalid status code : " + responseStatusCode );
								}
							}catch(WCPException wce1){
								throw wce1;
							}catch(Exception e1){
								throw new WCPException( "Invalid Status message in response" );
							}

							// A missing upgrade or connection header makes get return null, which
							// fails through the generic catch as an unverifiable response.
							if( responseHeaderMap.get( "upgrade" ).toLowerCase().equals( "websocket" ) && responseHeaderMap.get( "connection" ).toLowerCase().equals( "upgrade" ) )
							{
								// Compression is enabled only when the server echoes exactly
								// permessage-deflate; both codecs use raw deflate without zlib
								// headers.
								if( responseHeaderMap.get( "sec-websocket-extensions" ) != null && responseHeaderMap.get( "sec-websocket-extensions" ).trim().equals( "permessage-deflate" ) )
								{
									isCompressionEnabled = true;
									inflater = new Inflater( true );
									deflater = new Deflater( Deflater.BEST_COMPRESSION, true );
								}
								
								if(responseHeaderMap.containsKey("x-wcp-initialised") && "false".equals(responseHeaderMap.get("x-wcp-initialised")))
								{
									throw new WCPException( "WCPSessionManager is not initialised" );
								}
								
	                            // The connection starts in the paused or the running state
	                            // depending on this header, before the write thread is started.
	                            if(responseHeaderMap.containsKey("x-datastream-paused") && "true".equals(responseHeaderMap.get("x-datastream-paused"))){
	                                logger.info("HB--> Data Stream is paused. poolName="+wcpConn.getPoolName()+" remoteIp="+wcpConn.getRemoteIP()+" sid="+wcpConn.getSID());
	                                wcpConn.pauseDataStream();
	                            }else{
	                            	wcpConn.startDataStream();
	                            }
								return;
							}
							else
							{
								throw new WCPException( "Headers on upgrade not found" );
							}
						}catch(WCPException wce2){
							throw wce2;
						}catch(Exception e2){
							throw new WCPException( "Unable to verify response header : "+e2.getMessage());
						}
					}
					else
						responseHeader.add( line.trim() );

					// A fresh zeroed buffer for each line keeps the decode of each line free of
					// bytes from the previous one.
					responseBuffer = new byte[maxLen];
					pos = 0;
				}

				// Caps a single line at 1020 bytes; more than ten collected lines, status line
				// included, also fails the handshake.
				if( pos >= 1020 )
					throw new WCPException( "Header too long : " + new String( responseBuffer, "UTF-8" ) );

				if( responseHeader.size() > 10 )
					throw new WCPException( "Too many headers : " + responseHeader );
			}
		}
		catch( WCPException wce )
		{
			throw wce;
		}
		catch( IOException ioe )
		{
			throw new WCPException( "IOException : " + ioe.getMessage() );
		}
		catch( Exception e )
        {
			throw new WCPException( "Exception doHandshake : " + e.getMessage() );
        }
	}

	/**
	 * Writes one "Name: value" line ending in CR LF into the request buffer.
	 */
	private void appendHeaderValue( String name, String value )
	{
		headerBuffer.put( name );
		headerBuffer.put( ": " );
		headerBuffer.put( value );
		headerBuffer.put( newline );
	}

	/**
	 * Both threads call this from finally. Being synchronized, with the closed check, it performs
	 * teardown once: it ends the codecs, interrupts the other thread, closes the streams and the
	 * socket while ignoring errors, then notifies the connection and drops the reference to it.
	 */
	private synchronized void handleClose()
	{
		if( closed == true )
			return;

		closed = true;

		try
		{
			if( deflater != null ) deflater.end();
			if( inflater != null ) inflater.end();
		}catch( Exception e )
        {}

		try
		{
			if( Thread.currentThread() != readThread )
				readThread.interrupt();
		}catch( Exception e )
        {}

		try
		{
			if( Thread.currentThread() != writeThread )
				writeThread.interrupt();
		}catch( Exception e )
        {}

		try
		{
			in.close();
		}catch( Exception e )
        {}

		try
		{
			out.close();
		}catch( Exception e )
        {}

		try
		{
			socket.close();
		}catch( Exception e )
        {}
		finally
		{
			readThread = null;
			writeThread = null;
			socket = null;
		}

		wcpConn.onClose();
		wcpConn = null;
	}

	/**
	 * Reads one frame from the input stream: the header byte, the length, then the payload,
	 * inflated when compressed. The read thread creates a new instance for each frame.
	 */
	class ReadFrame
	{
		private int payloadSize = -1;
		private ByteArrayOutputStream baos;
		byte[] data;
		private int opcode = 0;
		private boolean finSet = true;
		private boolean isCompressed = false;

		public int readFully() throws WCPException
		{
			try
			{
				byte header = readByte();
				// For header 0xC1, FIN is 1, RSV1 is 1, the control bit is 0 and the opcode is 1,
				// so it is a compressed text frame. RSV1 counts as compression only on final
				// non-control frames.
				finSet = ( ( header >> 7 ) & 1 ) == 1;
				boolean rsv1 = ( header & 0x40 ) != 0;
				boolean ctrl = ( header & 8 ) != 0;

				isCompressed = finSet && ( !ctrl ) && rsv1;

				opcode = ( header & 0xf );
				// A close frame returns 0 without reading its length or its payload.
				if( opcode == OPCode.CLOSE )
					return 0;

				//TODO : Decode MASK

				byte plen = readByte();
				// The length byte is signed. 1 to 125 is the size itself, 126 and 127 read a
				// 2-byte or 8-byte big-endian size, and any other value leaves the size at -1, so
				// the frame is reported as empty.
				if( plen > 0 && plen < 126 )
					payloadSize = plen;
				else if( plen == 126 )
					payloadSize = (int) readSize( 2 );
				else if( plen == 127 )
					payloadSize = (int) readSize( 8 );

				// Empty frames return 0, and the read loop skips them.
				if( payloadSize < 1 )
					return 0;

				baos = new ByteArrayOutputStream( payloadSize );
				if(payloadSize<=maxdataperread){
					readAndWriteInBAOS(payloadSize);
				}else{
					// A 2500-byte payload is read as 1024, 1024 and 452 bytes; sizeRemaining goes
					// 2500, 1476, 452, and then -572 ends the loop.
					int sizeRemaining = payloadSize;
					while(sizeRemaining > 0){
						if(sizeRemaining < maxdataperread)
							readAndWriteInBAOS(sizeRemaining);
						else
							readAndWriteInBAOS(maxdataperread);
						sizeRemaining = sizeRemaining - maxdataperread;
					}
				}

				if( baos.size() != payloadSize )
					throw new WCPException( "Corrupted Stream" );

				// Inflating also requires that compression was negotiated; otherwise an RSV1 frame
				// is passed through as it is.
				if( isCompressed && isCompressionEnabled )
					data = inflate( baos.toByteArray() );
				else
					data = baos.toByteArray();

				return payloadSize;
			}
			catch( WCPException wce )
			{
				throw wce;
			}
			catch( Exception e )
			{
				logger.log( Level.SEVERE, "Read Frame Failed", e );
				throw new WCPException( "Exception : " + e.getMessage() );
			}
		}

		/**
		 * Loops because read may return fewer bytes than requested. size must not exceed
		 * maxdataperread, since the bytes land in the shared readData buffer from offset 0.
		 */
		private void readAndWriteInBAOS(int size) throws WCPException, IOException{
			int offset = 0;
			int bytesRead = 0;
			int remainingSize = size;

			while(remainingSize>0){
				bytesRead = readByte( readData, offset, remainingSize);
				offset = offset + bytesRead;
				remainingSize = remainingSize - bytesRead;
			}
			// When the chunk is shorter than the buffer, only the first size bytes are copied, so
			// stale bytes from an earlier chunk are not appended.
			if(size<maxdataperread){
				byte[] unfilledData = Arrays.copyOf(readData, size);
				baos.write(unfilledData);
			}else
				baos.write(readData);
		}
		
		public boolean isSingleFrame()
		{
			return finSet;
		}

		public boolean isCloseFrame()
		{
			return opcode == OPCode.CLOSE;
		}

		public boolean isTextFrame()
		{
			return opcode == OPCode.TEXT;
		}

		public String getText() throws WCPException
		{
			try
			{
				return new String( data, "UTF-8" );
			}
			catch( Exception e )
			{
				throw new WCPException( "Unable to get text : " + e.getMessage() );
			}
		}
		public byte[] getData() throws WCPException
		{
			try
			{
				return data;
			}
			catch( Exception e )
			{
				throw new WCPException( "Unable to get text : " + e.getMessage() );
			}
		}

		/**
		 * Big-endian: the bytes 0x01 0x2C give (1 << 8) | 44 = 300. Masking with 0xFF stops sign
		 * extension of bytes above 0x7F. The caller casts the 8-byte result to int.
		 */
		private long readSize( int len ) throws WCPException
		{
			long size = 0;
			for( int i = 0; i < len; i++ )
			{
				size = size << 8;
				size = size | ( readByte() & 0xFF );
			}
			return size;
		}

		public void clear()
		{
			baos = null;
		}
	}

	/**
	 * Reads exactly one byte. End of stream and I/O errors both become a WCPException, which ends
	 * the read thread.
	 */
	private byte readByte() throws WCPException
	{
		try
		{
			byte[] data = new byte[1];
			if( in.read( data ) == -1 )
				throw new WCPException( "Stream Closed" );
			return data[0];
		}
		catch( IOException ioe )
		{
			logger.log( Level.SEVERE, "While ReadByte", ioe );
			throw new WCPException( "IOException on read" );
		}
		catch( WCPException wce )
		{
			throw wce;
		}
	}

	/**
	 * Returns however many bytes read supplied, which may be fewer than len; end of stream throws.
	 */
	private int readByte(byte[] data, int offset, int len) throws WCPException
	{
		try
		{
			int bytesRead = in.read( data, offset ,len);
			if(bytesRead == -1){
				throw new WCPException( "Stream Closed" );
			}
			return bytesRead;
		}
		catch( IOException ioe )
		{
			throw new WCPException( "IOException on read" );
		}
		catch( WCPException wce )
		{
			throw wce;
		}
	}

	/**
	 * Flushes after each write so that frames and the handshake leave at once. Only the write
	 * thread sends frames, and the read thread writes the handshake before the write thread
	 * starts.
	 */
	private void writeBytes( byte[] data ) throws WCPException
	{
		try
		{
			out.write( data );
			out.flush();
		}
		catch( IOException ioe )
		{	
			logger.log( Level.SEVERE, "While WriteByte", ioe );
			throw new WCPException( "IOException on write" );
		}
	}

	/**
	 * Builds the complete wire bytes of one outgoing frame at construction; masking is on unless a
	 * constructor is told otherwise.
	 */
	class WriteFrame
	{
		private byte opcode;
		private byte[] data;

		public WriteFrame( int opcode, String strData ) throws WCPException
		{
			this( opcode, strData, true );
		}

		public WriteFrame( int opcode, String strData, boolean mask ) throws WCPException
		{
			try
			{
				this.opcode = (byte) opcode;
				data = prepareFrame( strData.getBytes( "UTF-8" ), mask );
			}
			catch( WCPException wce )
			{
				throw wce;
			}
			catch( Exception e )
			{
				throw new WCPException( "Unable to prepare write frame : " + e.getMessage() );
			}
		}

		public WriteFrame( int opcode, byte[] data) throws WCPException
		{
			this( opcode, data, true );
		}

		public WriteFrame( int opcode, byte[] data, boolean mask ) throws WCPException
		{
			try
			{
				this.opcode = (byte) opcode;
				this.data = prepareFrame( data, mask );
			}
			catch( WCPException wce )
			{
				throw wce;
			}
			catch( Exception e )
			{
				throw new WCPException( "Unable to prepare write frame : " + e.getMessage() );
			}
		}

		public byte[] getBytes()
		{
			return data;
		}

		/**
		 * The first byte is FIN plus the opcode, with RSV1 added (0xC0) when compression is on; an
		 * empty payload is not deflated but is still marked. A 100-byte masked payload gets length
		 * byte 0x80|100 = 0xE4, and a 300-byte one gets 0xFE followed by 0x01 0x2C. Above 65535
		 * bytes, the 127 marker and an 8-byte length follow.
		 */
		private byte[] prepareFrame( byte[] rawData, boolean mask ) throws WCPException
		{
			try
			{
				ByteArrayOutputStream wf = new ByteArrayOutputStream( rawData.length + 10 );
				if( isCompressionEnabled )
				{
					wf.write( (byte) ( 0xC0 | opcode ) );
					rawData = ( rawData.length == 0 ) ? rawData : deflate( rawData );
				}
				else
					wf.write( (byte) ( 0x80 | opcode ) );

				int length = rawData.length;
				int lengthField = 0;
				if( length < 126 )
				{
					lengthField = length;
					lengthField = ( mask ) ? ( 0x80 | lengthField ) : lengthField;
					wf.write( (byte) lengthField );
				}
				else if( length <= 0xFFFF )
				{
					lengthField = 126;
					lengthField = ( mask ) ? ( 0x80 | lengthField ) : lengthField;
					wf.write( (byte) lengthField );
					byte[] lengthBytes = new byte[2];
					lengthBytes[0] = (byte) ( length >>> 8 );
					lengthBytes[1] = (byte) ( length & 0xFF );
					wf.write( lengthBytes );
				}
				else if( length > 0xFFFF )
				{
					lengthField = 127;
					lengthField = ( mask ) ? ( 0x80 | lengthField ) : lengthField;
					wf.write( (byte) lengthField );
					byte[] lengthBytes = new byte[8];
					lengthBytes[0] = (byte) ( (long) length >>> 56 );
					lengthBytes[1] = (byte) ( (long) length >>> 48 );
					lengthBytes[2] = (byte) ( (long) length >>> 40 );
					lengthBytes[3] = (byte) ( (long) length >>> 32 );
					lengthBytes[4] = (byte) ( length >>> 24 );
					lengthBytes[5] = (byte) ( length >>> 16 );
					lengthBytes[6] = (byte) ( length >>> 8 );
					lengthBytes[7] = (byte) ( length );
					wf.write( lengthBytes );
				}

				if( mask )
				{
					// A fresh four-byte mask is drawn for each frame and XORed cyclically over the
					// payload, so byte i uses maskValue[i % 4].
					byte[] maskValue = getRandomBytes( 4 );
					wf.write( maskValue );
					rawData = Arrays.copyOf( rawData, rawData.length ); // the caller keeps its data unmasked (a failed packet is sent again)
					for( int i = 0; i < rawData.length; i++ )
						rawData[i] ^= maskValue[i % 4];
				}

				wf.write( rawData );

				return wf.toByteArray();
			}
			catch( Exception e )
			{
				throw new WCPException( "Unable to prepare write frame : " + e.getMessage() );
			}
		}

		public boolean isCloseFrame()
		{
			return opcode == OPCode.CLOSE;
		}
	}

	/**
	 * Appends the four bytes that permessage-deflate senders strip after a sync flush, then
	 * inflates in 1024-byte steps until the inflater returns 0. The shared inflater is not reset
	 * here, so its history carries across messages.
	 */
	private byte[] inflate( byte[] data ) throws IOException, DataFormatException
	{
		ByteBuffer bb = ByteBuffer.allocate( data.length + 4 );
		bb.put( data );
		bb.put( new byte[]
				{ 0x00, 0x00, (byte) 0xFF, (byte) 0xFF } );
		data = bb.array();

		inflater.setInput( data );
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream( data.length );
		byte[] inflateBuffer = new byte[1024];

		while( true )
		{
			int count = inflater.inflate( inflateBuffer, 0, inflateBuffer.length );
			if( count <= 0 )
				break;
			outputStream.write( inflateBuffer, 0, count );
		}
		outputStream.close();
		byte[] output = outputStream.toByteArray();
		return output;
	}

	/**
	 * Deflates with SYNC_FLUSH until no more output comes, then drops the four trailing bytes that
	 * inflate on the receiving side appends back. The shared deflater is not reset between frames.
	 */
	private byte[] deflate( byte[] data ) throws IOException
	{
		deflater.setInput( data );
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream( data.length );
		byte[] buffer = new byte[1024];

		while( true )
		{
			int count = deflater.deflate( buffer, 0, buffer.length, Deflater.SYNC_FLUSH );
			if( count <= 0 )
				break;
			outputStream.write( buffer, 0, count );
		}
		outputStream.close();
		byte[] output = outputStream.toByteArray();
		ByteBuffer bb = ByteBuffer.allocate( output.length - 4 );
		bb.put( output, 0, output.length - 4 );
		output = bb.array();
		return output;
	}

	private byte[] getRandomBytes( int len )
	{
		byte[] bytes = new byte[len];
		random.nextBytes( bytes );
		return bytes;
	}
	protected int getConnectionStaus(){
		return conStatus;
	}
	
	protected boolean isConnectException(){
		return isConnectException;
	}

	/**
	 * Values match the WebSocket frame opcodes; ReadFrame and WriteFrame compare against them.
	 */
	static class OPCode
	{
		public static final int CONTINUATION = 0;

		public static final int TEXT = 1;

		public static final int BINARY = 2;

		public static final int CLOSE = 8;

		public static final int PING = 9;

		public static final int PONG = 10;
	}

	/**
	 * Values stored in conStatus: CONNECTED and HOLD are positive, and the end states are
	 * negative.
	 */
	public static class Status
	{
		public static final int HOLD = 2;

		public static final int CONNECTED = 1;

		public static final int NOT_CONNECTED = 0;

		public static final int CLOSED = -1;

		public static final int ABORTED = -2;

		public static final int ERROR = -3;
	}
	/**
	 * An interrupt that arrives during the paused wait is caught and logged, and the write loop
	 * then continues with its next pass.
	 */
	public void interruptWriteThread(){
		writeThread.interrupt();
	}
	
	/**
	 * Tells the connection to resume its data stream and wakes a write thread waiting in the
	 * paused branch, both while holding writeLock.
	 */
	public void resumeWrite(){
		writeLock.lock();
		try{
			wcpConn.resumeDataStream();
			logger.info("HB--> resuming connection signal");
			holdwrite.signal();
		}
		finally{
			writeLock.unlock();
		}
	}
	
	/**
	 * Wakes the paused write thread without changing the stream state, so it rechecks the ack
	 * queue at once.
	 */
	public void signalWrite(){
		writeLock.lock();
		try{
			logger.info("HB--> signal for ack");
			holdwrite.signal();
		}finally{
			writeLock.unlock();
		}
	}
}
