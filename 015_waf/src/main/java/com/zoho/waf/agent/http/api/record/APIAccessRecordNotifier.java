/*
 * Runs as a periodic task that uploads every file in the local API-record directory to the server
 * and then deletes it. The base scheduler gets a task name and the period value 300000. Each run
 * lists the directory and hands each file to its own APIAccessRecordSender. Errors are logged per
 * file, so one failed upload does not stop the rest.
 */
package com.zoho.waf.agent.http.api.record;

import com.zoho.waf.agent.WAFAgentPeriodicScheduleTask;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.agent.store.WAFLocalCacheStore;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APIAccessRecordNotifier extends WAFAgentPeriodicScheduleTask {

    private static final Logger LOGGER = Logger.getLogger(APIAccessRecordNotifier.class.getName());

    private WAFAgentProxy agent;
    private WAFApp wafApp;
    private WAFLocalCacheStore localCacheStore;

    public APIAccessRecordNotifier(WAFAgentProxy agent, WAFLocalCacheStore localCacheStore, WAFApp wafApp) {
        super("waf_api_access_record", 300000L);
        this.agent = agent;
        this.localCacheStore = localCacheStore;
        this.wafApp = wafApp;
    }

    @Override
    protected void process() {
        File apiRecordDir = localCacheStore.getAPIRecordDir();

        // The run does nothing when the store has no record directory or the path is not a
        // directory.
        if (apiRecordDir != null && apiRecordDir.exists() && apiRecordDir.isDirectory()) {
            File[] apiRecordFileArr = apiRecordDir.listFiles();

            for (File apiRecordFile : apiRecordFileArr) {
                try {
                    APIAccessRecordSender apiRecordSender = new APIAccessRecordSender(agent, wafApp, apiRecordFile);
                    apiRecordSender.send();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Unable to push API Record File to Server. File Name : {0} , Exception : {1}",
                            new Object[] { apiRecordFile.getName(), e });
                } finally {
                    // The delete sits in finally, so a file is removed whether its upload worked
                    // or threw, and a failed record is not tried again on a later run.
                    apiRecordFile.delete();
                }
            }
        }
    }
}
