package com.zoho.agent.system.updater;

import com.zoho.agent.framework.Scheduler;
import com.zoho.agent.framework.communication.DataSenderConstants;
import com.zoho.agent.system.task.AgentProbeUpdateDownloader;
import com.zoho.agent.system.task.AgentUpdateFailureNotifier;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentUtils;
import com.zoho.agent.utils.FileUtil;
import com.zoho.agent.utils.ServerTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to handle the patch and jre update of the agent
 */
public class AgentPatchUpdater implements DataSenderConstants{

    private static final Logger LOGGER = Logger.getLogger(AgentPatchUpdater.class.getName());

    /**
     * Method to update an agent if an update is available
     * @param action - download action passed to the probe update downloader
     * @param taskMessage - message needed to do the update
     */
    public static void updateAgent(String action, String taskMessage) {
        AgentPatchUpdate.getInstance().updatePatch(action, taskMessage);
    }

    /**
     * Method to check and do update of agent Jre version
     */
    public static void checkAndUpdateJre() {
        AgentJreUpdate.getInstance().checkAndUpdateJre();
    }

    /**
     * Method to schedule and notify patch update failure or download failure
     */
    private static void notifyUpdateFailure() {
        // The failure notice runs on the scheduler one second later. A scheduling error is logged
        // and not thrown.
        try {
            Scheduler.getInstance().scheduleOneTimeTask(new AgentUpdateFailureNotifier(), TimeUnit.SECONDS.toMillis(1));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Problem in notifying the agent jre update failure", ex);
        }
    }


    /**
     * Singleton class for the patch update of the agent
     */
    private static class AgentPatchUpdate {
        private static volatile AgentPatchUpdate agentPatchUpdate = null;

        /**
         * The instance is created on the first call and reused afterwards.
         */
        private static AgentPatchUpdate getInstance() {
            if (agentPatchUpdate == null) {
                agentPatchUpdate = new AgentPatchUpdate();
            }
            return agentPatchUpdate;
        }

        /**
         * Method to update the patch and get the status of the update
         * @param action - download action passed to the probe update downloader
         * @param taskMessage - message needed to do the update
         */
        private void updatePatch(String action, String taskMessage) {
            // Status 1 restarts the agent and -1 notifies the failure. Statuses 0 and 2 end here
            // with no further action.
            int updateStatus = downloadProbe(action, taskMessage);
           if (updateStatus == 1) {
                AgentUtils.restart();
            } else if (updateStatus == -1){
                notifyUpdateFailure();
                LOGGER.log(Level.SEVERE, "Problem in downloading Latest Probe Agent - Update Agent Failed ");
            }
        }

        /**
         * Calls the agent probe update downloader and sends back the status of update
         * @param action - download action passed to the probe update downloader
         * @param taskMessage - message needed to do the update
         * @return returns status of download
         * <p><Br>-1 - PROBLEM OCCURED AND NOTIFY
         * <p><Br> 0 - PROBLEM OCCURED AND NO NOTIFY
         * <p><Br> 1 - SUCCESS AND RESTART
         * <p><Br> 2 - SUCCESS AND NO RESTART
         */
        private byte downloadProbe(String action, String taskMessage) {
            boolean notifyFailure = false;
            try {
                AgentProbeUpdateDownloader download = new AgentProbeUpdateDownloader(action, true, taskMessage);
                download.run();
                notifyFailure = download.notifyFailure;
                // A result of -1 needs both isException and notifyFailure. Otherwise the result is
                // 1 only when updated and a restart is required, and 2 in every other case. This
                // includes an exception without notifyFailure.
                if (download.isException && notifyFailure) {
                    return -1;
                } else if (download.isUpdated && download.isRestartRequired) {
                    return 1;
                } else {
                    return 2;
                }
            } catch (Exception ex) {
               LOGGER.log(Level.SEVERE, "Problem in downloading Latest Probe Agent", ex);
            }
            // Reached only when constructing or running the downloader throws. notifyFailure is
            // then still false, so the result is 0 and nothing is notified.
            return notifyFailure ? (byte)-1 : (byte)0;
        }

    }

    /**
     * Class to handle the Jre update of the agent
     */
    private static class AgentJreUpdate implements DataSenderConstants {
        private AgentJreUpdate() {
            // JreVersionConfig.conf in the conf directory holds the pending JRE version and is
            // compared against AGENT_JRE_VERSION_FILE.
            tempJreVersionFile = new File (AgentConstants.AGENT_CONF + File.separator + "JreVersionConfig.conf");
        }
        private static volatile AgentJreUpdate agentJreUpdate = null;

        private final File tempJreVersionFile;
        private final File jreVersionFile = new File(AgentConstants.AGENT_JRE_VERSION_FILE);

        private static AgentJreUpdate getInstance() {
            if (agentJreUpdate == null) {
                agentJreUpdate = new AgentJreUpdate();
            }
            return agentJreUpdate;
        }

        /**
         * When no update is needed the pending version file is deleted, so the next check finds
         * nothing pending. Any error is logged and not thrown.
         */
        private void checkAndUpdateJre() {
            try {
                if (checkJreUpdateRequired()) {
                    LOGGER.log(Level.INFO, "Jre update required for agent");
                    downloadAndExtractJre();
                } else {
                    FileUtil.deleteFileIfExists(tempJreVersionFile);
                    LOGGER.log(Level.INFO, "Jre update not required for agent");
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Error occurred in Jre update check ", ex);
            }
        }

        /**
         * Compares the jre version using the temporary file and current jre version file
         * @return true on if the update is required else returns false
         * @throws IOException
         */
        private boolean checkJreUpdateRequired() throws IOException {
            // An update is required only while the pending file exists. It is required when the
            // current version file is missing or when agent.jre.version differs between the two. A
            // missing key reads as an empty string on either side, so two files without the key
            // count as equal.
            if (tempJreVersionFile.exists()) {
                if (jreVersionFile.exists()) {
                    Properties tmpProp = new Properties();
                    Properties prop = new Properties();
                    try (FileInputStream tempConfig = new FileInputStream(jreVersionFile);
                         FileInputStream config = new FileInputStream(tempJreVersionFile);) {
                        tmpProp.load(tempConfig);
                        prop.load(config);
                    }
                    return !prop.getProperty("agent.jre.version", "")
                            .equals(tmpProp.getProperty("agent.jre.version", ""));
                } else {
                    return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        }

        /**
         * Steps run in this order: clear leftover folders, download, then record the pending
         * version as current. On Windows, jre.zip is extracted to jrenew, jrenew/jre is moved to
         * jre1, and the zip is deleted. The agent then restarts. A failed download leaves both
         * version files in place and notifies instead.
         */
        private void downloadAndExtractJre() throws IOException {
            preJreDownloadAction();
            if (download()) {
                // The current version file is deleted first so that the pending file can take its
                // name.
                FileUtil.deleteFileIfExists(jreVersionFile);
                tempJreVersionFile.renameTo(jreVersionFile);
                if (AgentUtils.isWindows()) {
                    LOGGER.log(Level.INFO, "Extracting the JRE zip file");
                    FileUtil.extractFiles(AgentConstants.AGENT_HOME + File.separator + "jre.zip",
                            AgentConstants.AGENT_HOME + File.separator + "jrenew");
                    LOGGER.log(Level.INFO, "Moving the zip to jre1");
                    Files.move(new File(AgentConstants.AGENT_HOME + File.separator + "jrenew" + File.separator + "jre").toPath(),
                            new File(AgentConstants.AGENT_HOME + File.separator + "jre1").toPath(), StandardCopyOption.REPLACE_EXISTING);
                    FileUtil.deleteFileIfExists(AgentConstants.AGENT_HOME + File.separator + "jre.zip");
                }
                AgentUtils.restart();
            } else {
                notifyUpdateFailure();
                LOGGER.log(Level.SEVERE, "Problem in downloading zip for jre");
            }
        }

        private void preJreDownloadAction() {
            // Removes jrenew, jreold and jre1 left by an earlier attempt, so extraction and the
            // move start from an empty state.
            FileUtil.deleteFileIfExists(new File(AgentConstants.AGENT_HOME + File.separator + "jrenew"), new File(AgentConstants.AGENT_HOME + File.separator + "jreold"), new File(AgentConstants.AGENT_HOME + File.separator + "jre1"));
        }

        private boolean download () {
            try {
                AgentProbeUpdateDownloader download = new AgentProbeUpdateDownloader(ServerTask.CHECK_AND_INITIATE_AGENT_JRE_UPGRADE.name(), true, null);
                download.run();
                // Success requires isUpdated with no exception. Any thrown exception also counts
                // as failure.
                return !download.isException && download.isUpdated;
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Problem in downloading jre {0}", ex);
            }
            return false;
        }
    }
}
