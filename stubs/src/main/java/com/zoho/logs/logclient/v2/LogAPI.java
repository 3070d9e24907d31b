// Stand-in for the Zoho Logs client: each record is appended as one JSON line to <zohologs.dir>/<service>/<type>.log
// (zohologs.dir defaults to the working folder's zohologs/), where a reader of the logs finds it.
package com.zoho.logs.logclient.v2;

import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.manager.agent.AgentConf;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class LogAPI {

    public static synchronized void log(String type, ZLMap record) throws IOException {
        Path file = Paths.get(System.getProperty("zohologs.dir", "zohologs"), AgentConf.globalConf.getServiceName(), type + ".log");
        Files.createDirectories(file.getParent());
        Files.write(file, (record + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
