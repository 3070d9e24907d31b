// Part of the stand-in of the agent's servers (see AgentServerStandIn): the DMS messaging server, the
// websocket at /wsconnect. A connection with zuid=<agentKey>&key={"apiKey":<refresh token>,...} (or, to
// resume, c=<uid>&i=<sid>) of a registered agent with a token not revoked gets the acknowledgement frame
// (mtype 0 with uid and sid); else an auth-failure frame (mtype -2 no key, -5 refused) and the close.
// Queued tasks for the agent are pushed as frames (mtype 1, seq, msg.data = the task message); the agent
// acknowledges each seq. Frames are HttpDataWraper text of a list of tables.
package agentserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.json.JSONObject;

import com.adventnet.wms.common.HttpDataWraper;

public class DmsEndpoint extends Endpoint {

    /** The open agent connections, by agentKey. */
    public static class Sessions {

        private final Map<String, Connection> byAgent = new ConcurrentHashMap<>();

        public boolean isOpen(String agentKey) {
            Connection c = agentKey == null ? null : byAgent.get(agentKey);
            return c != null && c.session.isOpen();
        }

        Connection byUid(String uid) {
            return uid == null ? null : byAgent.values().stream().filter(c -> c.uid.equals(uid)).findFirst().orElse(null);
        }

        /** Pushes the queued websocket tasks of each connected agent, every second. */
        void startPushing(AgentStore store) {
            ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "dms-push");
                t.setDaemon(true);
                return t;
            });
            timer.scheduleWithFixedDelay(() -> {
                for (Connection c : byAgent.values()) {
                    try {
                        if (c.session.isOpen()) {
                            for (Hashtable<String, Object> data : store.takeTasks(c.agentKey, AgentStore.BY_WEBSOCKET, true)) {
                                Hashtable<String, Object> msg = new Hashtable<>();
                                msg.put("data", data);
                                c.send("1", msg);
                            }
                        }
                    } catch (Exception e) {
                        System.err.println("[agentserver] push to agent " + c.agentKey + " failed: " + e);
                    }
                }
            }, 1, 1, TimeUnit.SECONDS);
        }
    }

    static final class Connection {
        final String agentKey;
        final String uid;
        final String sid;
        final Session session;
        private final AtomicLong seq = new AtomicLong();

        Connection(String agentKey, String uid, String sid, Session session) {
            this.agentKey = agentKey;
            this.uid = uid;
            this.sid = sid;
            this.session = session;
        }

        /** Sends one frame: [{mtype, seq, msg}]. */
        synchronized void send(String mtype, Hashtable<String, Object> msg) throws IOException {
            Hashtable<String, Object> frame = new Hashtable<>();
            frame.put("mtype", mtype);
            if (!"0".equals(mtype)) {
                frame.put("seq", Long.toString(seq.incrementAndGet()));
            }
            frame.put("msg", msg);
            ArrayList<Object> frames = new ArrayList<>();
            frames.add(frame);
            session.getBasicRemote().sendText(HttpDataWraper.getString(frames));
        }
    }

    private final AgentStore store;
    private final Sessions sessions;

    public DmsEndpoint(AgentStore store, Sessions sessions) {
        this.store = store;
        this.sessions = sessions;
    }

    @Override
    public void onOpen(Session session, EndpointConfig config) {
        Map<String, List<String>> params = session.getRequestParameterMap();
        String apiKey;
        try {
            apiKey = new JSONObject(first(params, "key")).optString("apiKey", "");
        } catch (Exception e) {
            apiKey = "";
        }
        Connection resumed = sessions.byUid(first(params, "c"));
        if (resumed != null && !resumed.sid.equals(first(params, "i"))) {
            resumed = null;
        }
        String agentKey = resumed != null ? resumed.agentKey : first(params, "zuid");
        try {
            if (apiKey.isEmpty() || store.isRevoked(apiKey) || !store.isAgent(agentKey)) {
                String mtype = apiKey.isEmpty() ? "-2" : "-5";
                System.out.println("[agentserver] websocket refused (mtype " + mtype + ") for agent " + agentKey);
                new Connection(agentKey, "", "", session).send(mtype, new Hashtable<>());
                session.close(new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY, "unauthorized"));
                return;
            }
            Connection connection = resumed != null ? new Connection(agentKey, resumed.uid, resumed.sid, session)
                    : new Connection(agentKey, "u" + store.newSessionId(), store.newSessionId(), session);
            session.addMessageHandler(String.class, (MessageHandler.Whole<String>) text -> onText(connection, text));
            Connection older = sessions.byAgent.put(agentKey, connection);
            if (older != null && older.session.isOpen()) {
                older.session.close(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE, "older session"));
            }
            Hashtable<String, Object> ack = new Hashtable<>();
            ack.put("uid", connection.uid);
            ack.put("sid", connection.sid);
            connection.send("0", ack);
            System.out.println("[agentserver] websocket of agent " + agentKey + (resumed != null ? " resumed" : " opened") + " uid=" + connection.uid);
        } catch (IOException e) {
            System.err.println("[agentserver] websocket open failed: " + e);
        }
    }

    private void onText(Connection connection, String text) {
        System.out.println("[agentserver] from agent " + connection.agentKey + ": " + text);
    }

    @Override
    public void onClose(Session session, CloseReason reason) {
        sessions.byAgent.values().removeIf(c -> c.session == session);
    }

    @Override
    public void onError(Session session, Throwable error) {
        System.err.println("[agentserver] websocket error: " + error);
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
