// Part of the stand-in of the agent's servers (see AgentServerStandIn): the operator's door. POST /standin/queue
// with a task JSON (a RequestList entry: REQUEST_TYPE, MSG = the task JSON, optional DELIVERY WEBSOCKET or
// STATUSCHECK) queues it, as dropping the same JSON as a file into queue/ does.
package agentserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class QueueServlet extends HttpServlet {

    private final AgentStore store;

    public QueueServlet(AgentStore store) {
        this.store = store;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json;charset=UTF-8");
        try {
            JSONObject task = new JSONObject(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            String file = store.queue(task).getFileName().toString();
            resp.getWriter().write(new JSONObject().put("queued", file).toString());
        } catch (JSONException | IllegalArgumentException e) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().write(new JSONObject().put("error", e.getMessage()).toString());
        }
    }
}
