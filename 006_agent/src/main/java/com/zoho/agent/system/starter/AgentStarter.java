/*
 * Starter for the agent. startServer sets up logging and config, removes a stale lock file, and
 * runs the JRE update check and the pre-check actions. It then schedules either agent registration
 * or the domain lookup. Last, it recreates the data folder and the lock file and adds a shutdown
 * hook that deletes the lock again. startServer deletes the lock at entry and recreates it only as
 * its last step.
 */
package com.zoho.agent.system.starter;

import com.zoho.agent.framework.Scheduler;
import com.zoho.agent.system.log.LogHandler;
import com.zoho.agent.system.task.GetDMSDomains;
import com.zoho.agent.system.task.RegisterAgent;
import com.zoho.agent.system.updater.AgentPatchUpdater;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentUtils;
import com.zoho.agent.utils.FileUtil;
import com.zoho.agent.utils.PostInstallationAction;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentStarter implements Starter {

    private static final Logger LOGGER = Logger.getLogger(AgentStarter.class.getName());

    /**
     * Converts the delay to milliseconds, so 1 becomes 1000. Scheduling errors are logged and not
     * rethrown, unlike the RegisterAgent scheduling in startServer.
     */
    private void getDmsDomain(int delayInSecs) {
        try {
            Scheduler.getInstance().scheduleOneTimeTask(new GetDMSDomains(), TimeUnit.SECONDS.toMillis(delayInSecs));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while creating the schedular for getDMSDomain", e); // NO I18N
        }
    }

    private void postStartupAction() {
        // Deletes and then recreates the data folder, so it starts each run empty; mkdir makes
        // only the last path level.
        FileUtil.deleteFileIfExists(AgentConstants.DATA_FOLDER_PATH);
        new File(AgentConstants.DATA_FOLDER_PATH).mkdir();
        createInitializedLock();
        addShutDownHook();
    }

    private void addShutDownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread(()->{
            LOGGER.log(Level.INFO,"[Shutting down] - Deleting the lock file");
            FileUtil.deleteFileIfExists(AgentUtils.getAgentLockFile());
            LOGGER.log(Level.INFO,"Agent is getting stopped");
        }));
    }

    private void createInitializedLock() {
        try {
            AgentUtils.getAgentLockFile().createNewFile();
            LOGGER.log(Level.INFO,"Install lock file generated successfully");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while createInitializedLock", e); // NO I18N
        }
    }

    @Override
    public void startServer() throws Exception {

        LogHandler.init();
        LOGGER.log(Level.INFO, "Max Memory: {0}", String.valueOf(Runtime.getRuntime().maxMemory() / (1024 * 1024)));
        // Config is loaded here, before getAgentID is read below.
        AgentConstants.initConfig();
        FileUtil.deleteFileIfExists(AgentUtils.getAgentLockFile());

        LOGGER.log(Level.INFO, "Current jre version is :: {0}, Checking if agent jre update required", System.getProperty("java.version"));
        AgentPatchUpdater.checkAndUpdateJre();

        new StarterPreCheckAction().handleStarterPreCheckAction();

        // These checks are separate ifs: an ID of AGENT also reaches the else branch below if
        // restartAgent returns.
        if("AGENT".equals(AgentConstants.getAgentID())) {
            PostInstallationAction.handlePostInstallation();
            AgentUtils.restartAgent(Boolean.FALSE);
        }
        if("DCAGENT".equals(AgentConstants.getAgentID())) {
            LOGGER.log(Level.INFO,"[ Register agent is getting called ]");
            Scheduler.getInstance().scheduleOneTimeTask(new RegisterAgent(), TimeUnit.SECONDS.toMillis(1));
        }
        else{
            LOGGER.log(Level.INFO,"[ Getting config Data - Called ]");
            getDmsDomain(1);
        }
        // Runs only if nothing above threw. Any exception propagates to the caller with no lock
        // file or shutdown hook in place.
        postStartupAction();
    }

    @Override
    public void shutDown() {
        AgentUtils.shutDownAgent();
    }

}
