// Part of the stand-in of the agent's servers (see AgentServerStandIn): the analytics server's data import
// API, POST /api/<owner email>/<workspace>/<table>?ZOHO_ACTION=IMPORT with the file as multipart ZOHO_FILE
// (a zip of one CSV, or a CSV) and the import settings as fields. Each batch's CSV is kept under
// imports/<workspace>/<table>/<import id>/batch-<n>.csv with import.json (settings, batches, lines, commit);
// the answer gives the import id (impIdStr) the next batch of the same import sends as ZOHO_IMPIDSTR.
package agentserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.json.JSONObject;

public class ImportServlet extends HttpServlet {

    private final AgentStore store;

    public ImportServlet(AgentStore store) {
        this.store = store;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.setContentType("application/json;charset=UTF-8");
        if (!store.isAuthorized(req.getHeader("Authorization"))) {
            error(resp, HttpServletResponse.SC_UNAUTHORIZED, "invalid OAuth access token");
            return;
        }
        String[] names = req.getPathInfo() == null ? new String[0] : req.getPathInfo().substring(1).split("/");
        if (names.length != 3 || !"IMPORT".equals(req.getParameter("ZOHO_ACTION"))) {
            error(resp, HttpServletResponse.SC_BAD_REQUEST, "expected POST /api/<email>/<workspace>/<table>?ZOHO_ACTION=IMPORT");
            return;
        }
        Part file = req.getContentType() != null && req.getContentType().startsWith("multipart/") ? req.getPart("ZOHO_FILE") : null;
        if (file == null) {
            error(resp, HttpServletResponse.SC_BAD_REQUEST, "no ZOHO_FILE");
            return;
        }
        Path folder;
        try {
            folder = store.importFolder(names[1], names[2], req.getParameter("ZOHO_IMPIDSTR"));
        } catch (IllegalArgumentException e) {
            error(resp, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return;
        }
        JSONObject summary;
        synchronized (this) {
            Path info = folder.resolve("import.json");
            summary = Files.exists(info) ? new JSONObject(Files.readString(info))
                    : new JSONObject().put("email", names[0]).put("workspace", names[1]).put("table", names[2]).put("batches", 0).put("lines", 0);
            int batch = summary.getInt("batches") + 1;
            long lines = 0;
            String fileName = String.valueOf(file.getSubmittedFileName());
            try (InputStream in = file.getInputStream()) {
                if (fileName.endsWith(".zip") || "application/zip".equals(file.getContentType())) {
                    ZipInputStream zip = new ZipInputStream(in, StandardCharsets.UTF_8);
                    int entryCount = 0;
                    for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                        if (!entry.isDirectory()) {
                            lines += keep(zip, folder.resolve("batch-" + batch + (entryCount++ == 0 ? "" : "-" + entryCount) + ".csv"));
                        }
                    }
                } else {
                    lines += keep(in, folder.resolve("batch-" + batch + ".csv"));
                }
            }
            JSONObject settings = new JSONObject();
            for (Part part : req.getParts()) {
                if (part.getSubmittedFileName() == null) {
                    settings.put(part.getName(), req.getParameter(part.getName()));
                }
            }
            summary.put("batches", batch).put("lines", summary.getLong("lines") + lines).put("settings", settings)
                    .put("committed", Boolean.parseBoolean(req.getParameter("ZOHO_CANCOMMIT")));
            Files.writeString(info, summary.toString(2));
        }
        System.out.println("[agentserver] import " + folder.getFileName() + " into " + names[1] + "/" + names[2] + ": batch " + summary.get("batches"));
        JSONObject result = new JSONObject().put("impIdStr", folder.getFileName().toString())
                .put("importSummary", new JSONObject().put("importType", req.getParameter("ZOHO_IMPORT_TYPE")).put("batches", summary.get("batches"))
                        .put("lineCount", summary.get("lines")).put("committed", summary.get("committed")));
        resp.getWriter().write(new JSONObject().put("response", new JSONObject().put("uri", req.getRequestURI()).put("action", "IMPORT").put("result", result)).toString());
    }

    /** Writes the stream to the file; returns its number of lines. */
    private static long keep(InputStream in, Path file) throws IOException {
        long lines = 0;
        int last = '\n';
        try (OutputStream out = Files.newOutputStream(file)) {
            byte[] buf = new byte[8192];
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                out.write(buf, 0, n);
                for (int i = 0; i < n; i++) {
                    if (buf[i] == '\n') {
                        lines++;
                    }
                }
                last = buf[n - 1];
            }
        }
        return last == '\n' ? lines : lines + 1;
    }

    private static void error(HttpServletResponse resp, int status, String message) throws IOException {
        resp.setStatus(status);
        resp.getWriter().write(new JSONObject().put("response", new JSONObject().put("error", new JSONObject().put("code", status).put("message", message))).toString());
    }
}
