// Part of the stand-in of the agent's servers (see AgentServerStandIn): the accounts (OAuth) server.
// POST /oauth/v2/token (grant_type=refresh_token, client_id, client_secret, refresh_token) answers a new
// access token for a refresh token that is not revoked; POST /oauth/v2/token/revoke?token=<refresh token>
// revokes it (its access tokens stop working).
package agentserver;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AccountsServlet extends HttpServlet {

    private final AgentStore store;

    public AccountsServlet(AgentStore store) {
        this.store = store;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json;charset=UTF-8");
        String path = req.getPathInfo() == null ? "" : req.getPathInfo();
        if ("/revoke".equals(path)) {
            String token = req.getParameter("token");
            if (AgentStore.isEmpty(token)) {
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                resp.getWriter().write(new JSONObject().put("error", "invalid_request").toString());
                return;
            }
            store.revoke(token);
            System.out.println("[agentserver] refresh token revoked");
            resp.getWriter().write(new JSONObject().put("status", "success").toString());
        } else if (path.isEmpty() && "refresh_token".equals(req.getParameter("grant_type"))) {
            JSONObject token = store.issueAccessToken(req.getParameter("client_id"), req.getParameter("client_secret"), req.getParameter("refresh_token"));
            if (token == null) {
                resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                resp.getWriter().write(new JSONObject().put("error", "invalid_code").toString());
            } else {
                resp.getWriter().write(token.toString());
            }
        } else {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().write(new JSONObject().put("error", "unsupported_grant_type").toString());
        }
    }
}
