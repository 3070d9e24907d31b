// Stand-in for the WMS server that 003_common's WCP cluster client talks to (the maker's server is not to be had):
// one TCP port on 127.0.0.1 serving
//  - the WMS admin calls of WCPAdminUtil: GET /admin?opr=wcpseeds (answers the list ["127.0.0.1"], this server) and
//    GET /admin?opr=wcpaccesstoken (answers the token it was started with), in wrapped data (JSON);
//  - the WCP websocket (any other path, as ws://): the handshake checks the x-wcp-api-accesstoken header against its
//    token (x-wcp-accesstoken-verification-status 0 or 1), then binary frames from the client carry WCP packets in
//    WCPPacketizer's form: the line "packetType,payloadType,packetId,headerLength\n", the headers as a JSON object,
//    the payload. It answers text frames in the same form:
//      data (1): kept (received()), acknowledged with an ack (2);
//      request (7): acknowledged, then answered with a response (8) carrying the request's reqid header; the body is
//        {"code","res_str","header","data"}; for scn/registerservicecb the subscribers in the cbsubscriber parameter
//        are kept with the session (opr register or unregister) and the answer's data is the number kept, for any
//        other uri the data is the request as received ({"uri","param","header","data"} in JSON);
//      callback response (15): completes the callback request (14) this server sent (callback(), serviceCallback()).
// Start: java wmsserver.WmsServerStandIn [port [token]]   (port 0 picks a free one; WCP's default port is 7070)
package wmsserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class WmsServerStandIn {

    private final ServerSocket serverSocket;
    private final String token;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private final Map<String, CompletableFuture<JSONObject>> pendingCallbacks = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private volatile boolean stopped = false;

    public WmsServerStandIn(int port, String token) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.token = token;
        Thread acceptor = new Thread(this::acceptLoop, "wms-standin-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7070;
        WmsServerStandIn server = new WmsServerStandIn(port, args.length > 1 ? args[1] : "wms-token");
        System.out.println("WMS server stand-in on 127.0.0.1:" + server.getPort() + ", admin URL " + server.getAdminURL());
        Thread.currentThread().join();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public String getAdminURL() {
        return "http://127.0.0.1:" + getPort() + "/admin";
    }

    /** The data packets received: {"pool","dataType","headers","data"}. */
    public List<JSONObject> received() {
        return Collections.unmodifiableList(received);
    }

    /** The number of open websocket sessions. */
    public int sessionCount() {
        return sessions.size();
    }

    /** Closes every websocket session (the clients see their connection drop). */
    public void dropSessions() {
        for (Session session : sessions) {
            sessions.remove(session);
            session.close();
        }
    }

    public void stop() {
        stopped = true;
        try {
            serverSocket.close();
        } catch (IOException e) {
            // closed
        }
        dropSessions();
    }

    /**
     * Sends a callback request (14) for uri to the first open session and waits for its callback response (15):
     * {"code","res_str","header","data"}.
     */
    public JSONObject callback(String uri, Map<String, String> params, String data, long timeoutMillis) throws Exception {
        if (sessions.isEmpty()) {
            throw new IllegalStateException("no client connected");
        }
        return callback(sessions.get(0), uri, params, data, timeoutMillis);
    }

    /**
     * Sends a service callback (uri scn/sendservicecb) for the listener subscribed under category and listener name,
     * to the session it subscribed on, and waits for the answer.
     */
    public JSONObject serviceCallback(String category, String listener, String opr, long timeoutMillis) throws Exception {
        for (Session session : sessions) {
            for (JSONObject subscriber : session.subscribers) {
                if (category.equals(subscriber.optString("category")) && listener.equals(subscriber.optString("listener"))) {
                    JSONObject event = new JSONObject();
                    event.put("api", subscriber.optString("api"));
                    event.put("prd", subscriber.optString("prd"));
                    event.put("category", category);
                    event.put("listener", listener);
                    event.put("opr", opr);
                    return callback(session, "scn/sendservicecb", new HashMap<>(), event.toString(), timeoutMillis);
                }
            }
        }
        throw new IllegalStateException("no subscriber " + category + "." + listener);
    }

    /** Sends a service callback for a listener that never subscribed, on the first session. */
    public JSONObject serviceCallbackUnsubscribed(String api, String prd, String category, String listener, String opr, long timeoutMillis) throws Exception {
        JSONObject event = new JSONObject().put("api", api).put("prd", prd).put("category", category).put("listener", listener).put("opr", opr);
        return callback("scn/sendservicecb", new HashMap<>(), event.toString(), timeoutMillis);
    }

    private JSONObject callback(Session session, String uri, Map<String, String> params, String data, long timeoutMillis) throws Exception {
        String reqId = "cb" + ids.incrementAndGet();
        JSONObject request = new JSONObject();
        request.put("uri", uri);
        request.put("reqid", reqId);
        request.put("header", new JSONObject().toString());
        request.put("param", new JSONObject(params).toString());
        if (data != null) {
            request.put("data", data);
        }
        CompletableFuture<JSONObject> answer = new CompletableFuture<>();
        pendingCallbacks.put(reqId, answer);
        JSONObject headers = new JSONObject().put("reqid", reqId);
        session.sendPacket(14, 0, ids.incrementAndGet(), headers, request.toString().getBytes(StandardCharsets.UTF_8));
        try {
            return answer.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } finally {
            pendingCallbacks.remove(reqId);
        }
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                Socket socket = serverSocket.accept();
                Thread handler = new Thread(() -> handle(socket), "wms-standin-conn");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                if (stopped) {
                    return;
                }
            }
        }
    }

    private void handle(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null) {
                socket.close();
                return;
            }
            Map<String, String> headers = new HashMap<>();
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            String target = requestLine.split(" ")[1];
            String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
            Map<String, String> query = parseQuery(target.contains("?") ? target.substring(target.indexOf('?') + 1) : "");
            if ("websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                upgrade(socket, in, out, headers, query);
            } else {
                admin(socket, out, path, query);
            }
        } catch (Exception e) {
            if (!stopped) {
                System.err.println("WMS stand-in: connection ended: " + e);
            }
            try {
                socket.close();
            } catch (IOException e1) {
                // closed
            }
        }
    }

    private void admin(Socket socket, OutputStream out, String path, Map<String, String> query) throws IOException {
        int status = 200;
        String body;
        if (!"/admin".equals(path)) {
            status = 404;
            body = "not found";
        } else if ("wcpseeds".equals(query.get("opr"))) {
            body = new JSONArray().put("127.0.0.1").toString();
        } else if ("wcpaccesstoken".equals(query.get("opr"))) {
            body = JSONObject.quote(token);
        } else {
            status = 400;
            body = "unknown opr";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
        socket.close();
    }

    private void upgrade(Socket socket, InputStream in, OutputStream out, Map<String, String> headers, Map<String, String> query) throws Exception {
        String given = headers.get("x-wcp-api-accesstoken");
        boolean verified = given != null && token.equals(URLDecoder.decode(given, StandardCharsets.UTF_8));
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((headers.get("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.US_ASCII)));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + accept
                + "\r\nx-wcp-accesstoken-verification-status: " + (verified ? 0 : 1) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        if (!verified) {
            socket.close();
            return;
        }
        Session session = new Session(socket, out, query.get("pname"));
        sessions.add(session);
        try {
            while (!stopped) {
                byte[][] frame = readFrame(in);
                if (frame == null) {
                    return;
                }
                int opcode = frame[0][0];
                byte[] payload = frame[1];
                if (opcode == 8) {
                    return;
                }
                if (payload.length <= 1) {
                    continue; // "-" ping, "." hold, "," resume
                }
                session.onPacket(payload);
            }
        } finally {
            sessions.remove(session);
            session.close();
        }
    }

    private class Session {
        final Socket socket;
        final OutputStream out;
        final String pool;
        final List<JSONObject> subscribers = new CopyOnWriteArrayList<>();

        Session(Socket socket, OutputStream out, String pool) {
            this.socket = socket;
            this.out = out;
            this.pool = pool;
        }

        void onPacket(byte[] bytes) throws IOException {
            int eol = 0;
            while (eol < bytes.length && bytes[eol] != '\n') {
                eol++;
            }
            String[] line = new String(bytes, 0, eol, StandardCharsets.UTF_8).split(",");
            int packetType = Integer.parseInt(line[0]);
            int payloadType = Integer.parseInt(line[1]);
            long packetId = Long.parseLong(line[2]);
            int headerLength = Integer.parseInt(line[3]);
            JSONObject headers = new JSONObject(new String(bytes, eol + 1, headerLength, StandardCharsets.UTF_8));
            String payload = new String(bytes, eol + 1 + headerLength, bytes.length - eol - 1 - headerLength, StandardCharsets.UTF_8);
            switch (packetType) {
                case 1:
                    ack(packetId, 1, headers);
                    received.add(new JSONObject().put("pool", String.valueOf(pool)).put("dataType", payloadType).put("headers", headers).put("data", payload));
                    break;
                case 7:
                    ack(packetId, 7, headers);
                    answer(headers, new JSONObject(payload));
                    break;
                case 15:
                    CompletableFuture<JSONObject> pending = pendingCallbacks.get(headers.optString("reqid"));
                    if (pending != null) {
                        pending.complete(new JSONObject(payload));
                    }
                    break;
                default:
                    break; // acks of the client
            }
        }

        void ack(long packetId, int packetType, JSONObject headers) throws IOException {
            JSONObject ackHeaders = new JSONObject();
            if (headers.has("time")) {
                ackHeaders.put("time", headers.getString("time"));
            }
            sendPacket(2, packetType, packetId, ackHeaders, new byte[0]);
        }

        void answer(JSONObject headers, JSONObject request) throws IOException {
            String uri = request.optString("uri");
            JSONObject params = new JSONObject(request.optString("param", "{}"));
            JSONObject response = new JSONObject().put("code", "200").put("res_str", "OK").put("header", new JSONObject().put("x-wcp-servlet-name", uri).toString());
            if ("scn/registerservicecb".equals(uri)) {
                JSONArray list = new JSONArray(params.optString("cbsubscriber", "[]"));
                for (int i = 0; i < list.length(); i++) {
                    JSONObject subscriber = list.getJSONObject(i);
                    subscribers.removeIf(s -> s.optString("category").equals(subscriber.optString("category")) && s.optString("listener").equals(subscriber.optString("listener")));
                    if ("register".equals(params.optString("opr"))) {
                        subscribers.add(subscriber);
                    }
                }
                response.put("data", String.valueOf(subscribers.size()));
            } else {
                JSONObject echo = new JSONObject().put("uri", uri).put("param", params).put("header", new JSONObject(request.optString("header", "{}")));
                if (request.has("data")) {
                    echo.put("data", request.getString("data"));
                }
                response.put("data", echo.toString());
            }
            JSONObject responseHeaders = new JSONObject().put("reqid", headers.getString("reqid")).put("x-wcp-servlet-name", uri);
            sendPacket(8, 0, ids.incrementAndGet(), responseHeaders, response.toString().getBytes(StandardCharsets.UTF_8));
        }

        synchronized void sendPacket(int packetType, int payloadType, long packetId, JSONObject headers, byte[] payload) throws IOException {
            byte[] header = headers.toString().getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            packet.write((packetType + "," + payloadType + "," + packetId + "," + header.length + "\n").getBytes(StandardCharsets.UTF_8));
            packet.write(header);
            packet.write(payload);
            byte[] data = packet.toByteArray();
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(0x81); // FIN, text
            if (data.length < 126) {
                frame.write(data.length);
            } else if (data.length <= 0xFFFF) {
                frame.write(126);
                frame.write(data.length >>> 8);
                frame.write(data.length & 0xFF);
            } else {
                frame.write(127);
                for (int shift = 56; shift >= 0; shift -= 8) {
                    frame.write((int) ((long) data.length >>> shift) & 0xFF);
                }
            }
            frame.write(data);
            out.write(frame.toByteArray());
            out.flush();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** One client frame: {{opcode}, payload (unmasked)}; null at the end of the stream. */
    private static byte[][] readFrame(InputStream in) throws IOException {
        int b0 = in.read();
        int b1 = in.read();
        if (b0 < 0 || b1 < 0) {
            return null;
        }
        boolean masked = (b1 & 0x80) != 0;
        long length = b1 & 0x7F;
        if (length == 126) {
            byte[] ext = readFully(in, 2);
            length = (ext[0] & 0xFF) << 8 | (ext[1] & 0xFF);
        } else if (length == 127) {
            byte[] ext = readFully(in, 8);
            length = 0;
            for (byte b : ext) {
                length = length << 8 | (b & 0xFF);
            }
        }
        byte[] mask = masked ? readFully(in, 4) : null;
        byte[] payload = readFully(in, (int) length);
        if (masked) {
            for (int i = 0; i < payload.length; i++) {
                payload[i] ^= mask[i % 4];
            }
        }
        return new byte[][]{{(byte) (b0 & 0x0F)}, payload};
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] data = new byte[n];
        int read = 0;
        while (read < n) {
            int r = in.read(data, read, n - read);
            if (r < 0) {
                throw new IOException("stream closed");
            }
            read += r;
        }
        return data;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\n') {
                break;
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        if (b < 0 && line.size() == 0) {
            return null;
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }
}
