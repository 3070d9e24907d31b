// Stands in for the maker's WMS NIO client library (com.adventnet.wms.nioclient): a websocket connection
// over the JDK's java.net.http.WebSocket. connect() opens <url>:<port><requestURI>?<params> with the added
// headers; each received text message goes to the listener's onResponse, pongs to onPongReceived, the end
// of the connection (not closed by close()) to onDisconnect; ping frames are sent every ping interval.
package com.adventnet.wms.nioclient.websocket;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.adventnet.wms.nioclient.NioConfManager;
import com.adventnet.wms.nioclient.SSLManager;
import com.adventnet.wms.nioclient.exception.NIOException;
import com.adventnet.wms.nioclient.http.EventDispatcher;
import com.adventnet.wms.nioclient.http.HttpRequestEventListener;
import com.adventnet.wms.nioclient.http.HttpRequestWrapper;
import com.adventnet.wms.nioclient.http.HttpResponse;
import com.adventnet.wms.nioclient.http.NIONetDataProcessor;
import com.adventnet.wms.nioclient.http.SelectorPoolFactory;

public class WebSocketRequest {

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(60);
    private static final long WRITE_TIMEOUT_SECONDS = 60;

    private final String url;
    private final int port;
    private final HttpRequestEventListener listener;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Object sendLock = new Object();
    private boolean invokePingFrame;
    private boolean notifyEmptyFrame;
    private int pingInterval;
    private String requestURI = "/";
    private String proxyHost;
    private int proxyPort;
    private String proxyUser;
    private String proxyPassword;

    private volatile WebSocket webSocket;
    private volatile boolean closed;
    private volatile boolean closedLocally;
    private volatile long lastReceived;
    private ScheduledFuture<?> pinger;

    /** url: ws://host or wss://host. */
    public WebSocketRequest(String url, int port, HttpRequestEventListener listener) {
        this.url = url;
        this.port = port;
        this.listener = listener;
    }

    public void invokePingFrame(boolean invoke) {
        this.invokePingFrame = invoke;
    }

    /** Whether empty text messages are handed to onResponse too. */
    public void setNotifyEmptyFrame(boolean notify) {
        this.notifyEmptyFrame = notify;
    }

    /** Seconds between two ping frames. */
    public void setPingInterval(int seconds) {
        this.pingInterval = seconds;
    }

    public void setRequestURI(String requestURI) {
        this.requestURI = requestURI;
    }

    public void setProxy(String host, int port, String userName, String password) {
        this.proxyHost = host;
        this.proxyPort = port;
        this.proxyUser = userName;
        this.proxyPassword = password;
    }

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /** Opens the connection; the outcome comes to the listener (onConnect, onSubmit, onWSUpgrade or onConnectError). */
    public void connect() throws NIOException {
        URI base = URI.create(url);
        StringBuilder query = new StringBuilder();
        params.forEach((k, v) -> query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(k, StandardCharsets.UTF_8))
                .append('=').append(URLEncoder.encode(v == null ? "" : v, StandardCharsets.UTF_8)));
        URI target = URI.create(base.getScheme() + "://" + base.getHost() + ":" + port + requestURI + (query.length() == 0 ? "" : "?" + query));
        if (!SSLManager.isValidDomain(base.getHost())) {
            closed = true;
            EventDispatcher.dispatch(this, () -> listener.onConnectError(new HttpRequestWrapper(this, null)));
            return;
        }
        HttpClient.Builder clientBuilder = HttpClient.newBuilder().executor(SelectorPoolFactory.getPool(port)).connectTimeout(CONNECT_TIMEOUT);
        try {
            clientBuilder.sslContext(SSLManager.getSSLContext());
        } catch (Exception e) {
            throw new NIOException("SSL context could not be made", e);
        }
        if (proxyHost != null && !proxyHost.isEmpty()) {
            clientBuilder.proxy(ProxySelector.of(new InetSocketAddress(proxyHost, proxyPort)));
            if (proxyUser != null && !proxyUser.isEmpty()) {
                clientBuilder.authenticator(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(proxyUser, proxyPassword == null ? new char[0] : proxyPassword.toCharArray()) : null;
                    }
                });
            }
        }
        WebSocket.Builder wsBuilder = clientBuilder.build().newWebSocketBuilder().connectTimeout(CONNECT_TIMEOUT);
        headers.forEach(wsBuilder::header);
        wsBuilder.buildAsync(target, new Receiver()).whenComplete((ws, error) -> {
            if (error != null) {
                closed = true;
                EventDispatcher.dispatch(this, () -> listener.onConnectError(new HttpRequestWrapper(this, null)));
            }
        });
    }

    /** Sends one text message. */
    public void write(String message) throws IOException, NIOException {
        if (!isConnectionOpen()) {
            throw new NIOException("connection is not open: " + this);
        }
        synchronized (sendLock) {
            try {
                webSocket.sendText(message, true).get(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (ExecutionException | TimeoutException e) {
                throw new IOException("write failed: " + this, e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("write interrupted: " + this, e);
            }
        }
    }

    /** Closes the connection; the listener is not told of a close made here. */
    public void close() {
        closedLocally = true;
        closed = true;
        stopPinger();
        WebSocket ws = webSocket;
        if (ws != null) {
            ws.sendClose(WebSocket.NORMAL_CLOSURE, "").whenComplete((w, e) -> {
                if (e != null) {
                    ws.abort();
                }
            });
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isConnectionOpen() {
        WebSocket ws = webSocket;
        return ws != null && !closed && !ws.isOutputClosed() && !ws.isInputClosed();
    }

    /** Not open, or (with pings) nothing received for three ping intervals. */
    public boolean isInactive() {
        return !isConnectionOpen() || (invokePingFrame && pingInterval > 0 && System.currentTimeMillis() - lastReceived > pingInterval * 3000L);
    }

    @Override
    public String toString() {
        return "WebSocketRequest[" + url + ":" + port + requestURI + "]";
    }

    private synchronized void startPinger() {
        if (invokePingFrame && pingInterval > 0 && !closed) {
            pinger = NIONetDataProcessor.getTimer().scheduleAtFixedRate(this::sendPing, pingInterval, pingInterval, TimeUnit.SECONDS);
        }
    }

    private synchronized void stopPinger() {
        if (pinger != null) {
            pinger.cancel(false);
            pinger = null;
        }
    }

    private void sendPing() {
        if (!isConnectionOpen() || (NioConfManager.isDiscardPingInActiveConnection() && isInactive())) {
            return;
        }
        try {
            webSocket.sendPing(ByteBuffer.wrap(Long.toString(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8))).get(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            EventDispatcher.dispatch(this, () -> listener.onPingSent(new HttpRequestWrapper(this, null)));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException e) {
            // the connection's end is reported by the receiver
        }
    }

    private void ended(int errorType) {
        closed = true;
        stopPinger();
        if (!closedLocally) {
            EventDispatcher.dispatch(this, () -> listener.onDisconnect(new HttpRequestWrapper(this, null), errorType));
        }
    }

    private final class Receiver implements WebSocket.Listener {

        private final StringBuilder text = new StringBuilder();
        private final Map<String, List<String>> noHeaders = Collections.emptyMap();

        @Override
        public void onOpen(WebSocket ws) {
            // called once the upgrade is answered, before any message
            webSocket = ws;
            lastReceived = System.currentTimeMillis();
            EventDispatcher.dispatch(WebSocketRequest.this, () -> {
                HttpRequestWrapper req = new HttpRequestWrapper(WebSocketRequest.this, null);
                listener.onConnect(req);
                listener.onSubmit(req);
                listener.onWSUpgrade(req);
            });
            startPinger();
            ws.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            lastReceived = System.currentTimeMillis();
            text.append(data);
            if (last) {
                String message = text.toString();
                text.setLength(0);
                if (!message.isEmpty() || notifyEmptyFrame) {
                    // the JDK's websocket does not give the headers of the upgrade answer
                    HttpRequestWrapper req = new HttpRequestWrapper(WebSocketRequest.this, new HttpResponse(message, noHeaders));
                    EventDispatcher.dispatch(WebSocketRequest.this, () -> listener.onResponse(req));
                }
            }
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
            lastReceived = System.currentTimeMillis();
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onPing(WebSocket ws, ByteBuffer message) {
            lastReceived = System.currentTimeMillis();
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onPong(WebSocket ws, ByteBuffer message) {
            lastReceived = System.currentTimeMillis();
            byte[] data = new byte[message.remaining()];
            message.get(data);
            EventDispatcher.dispatch(WebSocketRequest.this, () -> listener.onPongReceived(new HttpRequestWrapper(WebSocketRequest.this, null), data));
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            ended(statusCode);
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            ended(-1);
        }
    }
}
