/*
 * Starts the agent in a fixed order: logging, JVM details, core initialisation, a JRE update
 * check, the platform pre-check, an action chosen by agent ID, and finally the data folder, lock
 * file and shutdown hook. On Windows it records the wrapper's process ID and looks up the service
 * name through wmic, falling back to wrapper.conf. The agent lock file is deleted during
 * initialisation and recreated only after every earlier step returns. The shutdown hook removes it
 * again, together with the data folder.
 */
package com.zoho.agent.system.starter;

import com.zoho.agent.framework.AgentTaskExecutor;
import com.zoho.agent.framework.Scheduler;
import com.zoho.agent.system.duckdb.DuckDBAPI;
import com.zoho.agent.system.log.LogHandler;
import com.zoho.agent.system.task.GetDMSDomains;
import com.zoho.agent.system.task.RegisterAgent;
import com.zoho.agent.system.updater.AgentPatchUpdater;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentUtils;
import com.zoho.agent.utils.AsyncFileCleaner;
import com.zoho.agent.utils.FileUtil;
import com.zoho.agent.utils.PostInstallationAction;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentStarter implements Starter {
    private static final Logger LOGGER = Logger.getLogger(AgentStarter.class.getName());

    /**
     * This is the fallback source of the service name: wrapper.ntservice.name from wrapper.conf in
     * the agent conf folder, trimmed, or empty when the key is absent.
     */
    private static Optional<String> getServiceNameFromConfig() {
        Properties properties = AgentUtils.readPropertyFile(AgentConstants.AGENT_CONF + File.separator + "wrapper.conf");
        return Optional.ofNullable(Objects.requireNonNull(properties).getProperty("wrapper.ntservice.name"))
                .map(String::trim);
    }

    /**
     * An exception from any step stops the later ones, so the lock file and shutdown hook are set
     * up only after a full start.
     */
    @Override
    public void startServer() throws Exception {
        LogHandler.init();
        logSystemInfo();
        initializeAgent();
        AgentPatchUpdater.checkAndUpdateJre();
        new StarterPreCheckAction().handleStarterPreCheckAction();
        handleAgentActions(AgentConstants.getAgentID());
        performPostStartupActions();
    }

    private void logSystemInfo() {
        // Dividing by 1024 * 1024 turns bytes into whole megabytes; for example, 1342177280 bytes
        // logs as 1280 MB.
        LOGGER.log(Level.INFO, "Max Memory: {0} MB", Runtime.getRuntime().maxMemory() / (1024 * 1024));
        LOGGER.log(Level.INFO, "Current JRE version: {0}. Checking for updates.", System.getProperty("java.version"));
    }

    private void initializeAgent() {
        initializeWrapperInfo();
        AgentConstants.initConfig();
        AgentTaskExecutor.initialize();
        DuckDBAPI.init();
        // Clears any lock file left by an earlier run; createInitializationLock makes a new one at
        // the end of startServer.
        FileUtil.deleteFileIfExists(AgentUtils.getAgentLockFile());
    }

    private void initializeWrapperInfo() {
        if (AgentUtils.isWindows()) {
            LOGGER.log(Level.INFO, "Initializing wrapper info for Windows agent.");
            String wrapperPid = System.getProperty("wrapper.pid");
            // Without the wrapper.pid property, neither the process ID nor the service name is
            // set.
            if (wrapperPid == null) {
                LOGGER.log(Level.WARNING, "Wrapper PID is null, skipping initialization.");
                return;
            }
            LOGGER.log(Level.INFO, "Wrapper Process ID: {0}", wrapperPid);
            AgentConstants.setAgentWrapperProcessId(wrapperPid);
            Optional<String> serviceName = fetchCurrentServiceName();
            AgentConstants.setAgentServiceName(serviceName.orElse(null));
            LOGGER.log(Level.INFO, "Current service name: {0}", AgentConstants.getAgentServiceName());
        }
    }

    private Optional<String> fetchCurrentServiceName() {
        try {
            // Asks wmic for the service whose ProcessId equals the wrapper PID, with stderr merged
            // into stdout so only one stream has to be read.
            Process process = new ProcessBuilder("wmic", "service", "where",
                "ProcessId=" + AgentConstants.getAgentWrapperProcessId(), "get", "Name", "/value")
                .redirectErrorStream(true)
                .start();

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                // The first line starting with Name= gives the name, so "Name=AgentSvc" yields
                // "AgentSvc"; if no such line appears, the result is empty and the config fallback
                // is not used.
                return reader.lines()
                    .filter(line -> line.startsWith("Name="))
                    .map(line -> line.substring(5).trim())
                    .findFirst();
            }
        } catch (Exception e) {
            // Only an exception, such as wmic failing to start, switches to the wrapper.conf
            // value.
            LOGGER.log(Level.SEVERE, "Error fetching the current service name", e);
            return getServiceNameFromConfig();
        }
    }

    private void handleAgentActions(String agentId) {
        LOGGER.log(Level.INFO, "Agent ID :: {0}", agentId);
        // "AGENT" clears the DuckDB folder, runs post-installation work and restarts; "DCAGENT"
        // registers the agent; any other ID fetches DMS domains. Both scheduled tasks run once
        // after 1000 ms.
        switch (agentId) {
            case "AGENT":
                FileUtil.deleteFileIfExists(AgentConstants.DUCK_DB_FOLDER_PATH);
                PostInstallationAction.handlePostInstallation();
                AgentUtils.restartAgent(false);
                break;
            case "DCAGENT":
                LOGGER.log(Level.INFO, "Registering agent...");
                // Unlike the default branch, a scheduling failure here is not caught and
                // propagates out of startServer.
                Scheduler.getInstance().scheduleOneTimeTask(new RegisterAgent(), TimeUnit.SECONDS.toMillis(1));
                break;
            default:
                LOGGER.log(Level.INFO, "Fetching configuration data...");
                scheduleDmsDomainRetrieval();
                break;
        }
    }

    private void scheduleDmsDomainRetrieval() {
        try {
            Scheduler.getInstance().scheduleOneTimeTask(new GetDMSDomains(), TimeUnit.SECONDS.toMillis(1));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error scheduling GetDMSDomains", e);
        }
    }

    private void performPostStartupActions() {
        // The data folder is wiped and recreated empty on every start; mkdir creates only the last
        // path level, so its parent must already exist.
        FileUtil.deleteFileIfExists(AgentConstants.DATA_FOLDER_PATH);
        new File(AgentConstants.DATA_FOLDER_PATH).mkdir();
        createInitializationLock();
        registerShutdownHook();
    }

    private void createInitializationLock() {
        try {
            if (AgentUtils.getAgentLockFile().createNewFile()) {
                LOGGER.log(Level.INFO, "Install lock file created successfully.");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error creating initialization lock", e);
        }
    }

    private void registerShutdownHook() {
        // The hook runs on a normal JVM exit or a termination signal, not on a forced kill.
        Runtime.getRuntime().addShutdownHook(new Thread(this::cleanupOnShutdown));
    }

    /**
     * Reverses performPostStartupActions: it removes the lock file and the data folder, then stops
     * AsyncFileCleaner.
     */
    private void cleanupOnShutdown() {
        LOGGER.log(Level.INFO, "Shutting down - Deleting lock file");
        FileUtil.forceDeleteFileIfExists(AgentUtils.getAgentLockFile());
        FileUtil.forceDeleteFileIfExists(AgentConstants.DATA_FOLDER_PATH);
        AsyncFileCleaner.shutdown();
        LOGGER.log(Level.INFO, "Agent stopped.");
    }

    /**
     * Delegates to AgentUtils.shutDownAgent; the file cleanup in cleanupOnShutdown runs only
     * through the shutdown hook.
     */
    @Override
    public void shutDown() {
        AgentUtils.shutDownAgent();
    }



}
