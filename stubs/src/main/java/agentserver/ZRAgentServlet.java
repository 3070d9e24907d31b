// Part of the stand-in of the agent's servers (see AgentServerStandIn): the analytics server's agent-control
// servlet, /servlets/ZRAgentServlet/<action>. Answers are computed from the request and what the stand-in
// holds (AgentStore); the agent reads the answer headers (agentKey, status, AGENT_TASK_AVALABLE, ...).
package agentserver;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.json.JSONObject;

public class ZRAgentServlet extends HttpServlet {

    private final AgentStore store;
    private final DmsEndpoint.Sessions sessions;

    public ZRAgentServlet(AgentStore store, DmsEndpoint.Sessions sessions) {
        this.store = store;
        this.sessions = sessions;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (!store.isAuthorized(req.getHeader("Authorization"))) {
            resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            resp.getWriter().write("invalid OAuth access token");
            return;
        }
        String action = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
        String agentKey = req.getParameter("agentUniqueID");
        boolean known = store.isAgent(agentKey);
        resp.setContentType("text/plain;charset=UTF-8");
        switch (action) {
            case "RegisterZRAgent":
                JSONObject registration = params(req);
                registration.remove("key"); // the refresh token is not kept
                String newKey = store.register(registration);
                System.out.println("[agentserver] registered agent " + newKey + " (" + req.getParameter("monagentDNS") + ")");
                resp.setHeader("agentKey", newKey);
                resp.setHeader("status", "success");
                break;
            case "GetDmsDomains":
                if (known) {
                    resp.setHeader("status", "success");
                    resp.setHeader("agentKey", agentKey);
                    resp.getWriter().write(store.getDmsDomains());
                } else {
                    resp.setHeader("status", "notfound");
                }
                break;
            case "TaskDataReceiver":
            case "ZRAgentStatusCheck":
                if (known) {
                    resp.setHeader("agentKey", agentKey);
                    List<Hashtable<String, Object>> tasks = store.takeTasks(agentKey, AgentStore.BY_STATUSCHECK, sessions.isOpen(agentKey));
                    if (!tasks.isEmpty()) {
                        resp.setHeader("AGENT_TASK_AVALABLE", "true");
                        resp.getWriter().write(AgentStore.asMessageList(tasks));
                    }
                }
                break;
            case "TaskResponseHandler":
                String result = req.getParameter("result");
                if (result == null) {
                    resp.setHeader("status", "failure");
                    break;
                }
                if (Boolean.parseBoolean(req.getParameter("isEncoded"))) {
                    result = URLDecoder.decode(result, StandardCharsets.UTF_8);
                }
                store.saveResponse(new JSONObject(result));
                resp.setHeader("status", "success");
                break;
            case "DataAgentHandler":
            case "AgentMetaQueryReader":
                Part zip = req.getContentType() != null && req.getContentType().startsWith("multipart/") ? req.getPart("ZIP_FILE") : null;
                if (zip == null) {
                    resp.setHeader("status", "failure");
                    break;
                }
                try (InputStream in = zip.getInputStream()) {
                    System.out.println("[agentserver] upload kept: " + store.saveUpload(agentKey, action, zip.getSubmittedFileName(), in));
                }
                resp.setHeader("status", "success");
                break;
            case "GetProxyMessage":
                if (known) {
                    resp.setHeader("agentKey", agentKey);
                }
                String message = store.getMessage(req.getParameter("MSGID"));
                resp.setHeader("status", message == null ? "empty" : "success");
                if (message != null) {
                    resp.getWriter().write(message);
                }
                break;
            case "UpdateAgent":
                // t = updateprobe, mandatoryprobeupdate or updatejreprobe: the update an operator put in updates/<t>.zip
                // (served at /standin/updates/<t>.zip), with the answer headers listed in updates/<t>.properties (minorVersion)
                String kind = AgentStore.safe(req.getParameter("t"));
                boolean available = Files.exists(store.getDir().resolve("updates/" + kind + ".zip"));
                resp.setHeader("updaterequired", String.valueOf(available));
                if (available) {
                    resp.setHeader("headerurl", "https://" + req.getServerName() + ":" + req.getLocalPort() + "/standin/updates/" + kind + ".zip");
                    store.updateHeaders(kind).forEach((name, value) -> resp.setHeader((String) name, (String) value));
                }
                resp.setHeader("status", "success");
                break;
            case "AgentUpdateFailureNotifier":
                System.out.println("[agentserver] update failure of agent " + agentKey + ": " + params(req));
                store.saveUpdateFailure(params(req));
                resp.setHeader("status", "success");
                break;
            default:
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "unknown action " + action);
        }
    }

    private static JSONObject params(HttpServletRequest req) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet()) {
            json.put(e.getKey(), e.getValue().length == 1 ? e.getValue()[0] : List.of(e.getValue()));
        }
        return json;
    }
}
