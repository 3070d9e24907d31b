/*
 * Downloads agent updates and replaces the agent's JRE, restarting the agent when an update has
 * been applied and scheduling a failure report when it has not. The probe path runs
 * AgentProbeUpdateDownloader synchronously and turns its flags into a status that decides between
 * restarting and reporting. The JRE path compares a pending version config with the installed one
 * and, only when they differ, clears old JRE directories, downloads, swaps the config files,
 * extracts on Windows and restarts. Both paths share notifyUpdateFailure. The two lazily created
 * singletons carry the behaviour, while the public static methods are the only entry points.
 */
package com.zoho.agent.system.updater;

import com.zoho.agent.framework.Scheduler;
import com.zoho.agent.framework.communication.DataSenderConstants;
import com.zoho.agent.framework.task.intrface.AgentTask;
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

public class AgentPatchUpdater implements DataSenderConstants
{
    private static final Logger LOGGER = Logger.getLogger(AgentPatchUpdater.class.getName());

    /**
     * Runs the download on the calling thread through the AgentPatchUpdate singleton; action and
     * task are handed unchanged to AgentProbeUpdateDownloader.
     */
    public static void updateAgent(String action, AgentTask task)
    {
        AgentPatchUpdate.getInstance().updatePatch(action, task);
    }

    /**
     * Any exception raised during the check, download or extraction is logged inside
     * AgentJreUpdate and never reaches the caller.
     */
    public static void checkAndUpdateJre()
    {
        AgentJreUpdate.getInstance().checkAndUpdateJre();
    }

    /**
     * Sends the report as a one-time task about 1000 ms later instead of inline; a scheduling
     * error is only logged, so callers carry on.
     */
    private static void notifyUpdateFailure()
    {
        try
        {
            Scheduler.getInstance().scheduleOneTimeTask(new AgentUpdateFailureNotifier(), TimeUnit.SECONDS.toMillis(1));
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Problem in notifying the agent jre update failure", ex);
        }
    }

    private static class AgentPatchUpdate
    {

        private static volatile AgentPatchUpdate agentPatchUpdate = null;

        /**
         * Created on first use; the instance holds no fields, so updatePatch behaves the same
         * whichever instance is returned.
         */
        private static AgentPatchUpdate getInstance()
        {
            if (agentPatchUpdate == null)
            {
                agentPatchUpdate = new AgentPatchUpdate();
            }
            return agentPatchUpdate;
        }

        private void updatePatch(String action, AgentTask task)
        {
            int updateStatus = downloadProbe(action, task);
            // Only 1 and -1 lead to action; 0 and 2 fall through silently, so an update that needs
            // no restart leaves the agent running.
            if (updateStatus == 1)
            {
                AgentUtils.restart();
            }
            else if (updateStatus == -1)
            {
                notifyUpdateFailure();
                LOGGER.log(Level.SEVERE, "Problem in downloading Latest Probe Agent - Update Agent Failed ");
            }
        }

        // Returns 1 when a restart is needed, -1 when the failure must be reported, otherwise 0 or 2
        private byte downloadProbe(String action, AgentTask task)
        {
            boolean notifyFailure = false;
            try
            {
                AgentProbeUpdateDownloader download = new AgentProbeUpdateDownloader(action, true, task);
                download.run();
                notifyFailure = download.notifyFailure;
                // The exception check runs first, so a run that both flagged an exception and
                // asked for notification yields -1 even when isUpdated is set; a restart is
                // requested only when the update was applied and the downloader asked for one.
                if (download.isException && notifyFailure)
                {
                    return -1;
                }
                else if ((download.isUpdated) && download.isRestartRequired)
                {
                    return 1;
                }
                else
                {
                    return 2;
                }
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.SEVERE, "Problem in downloading Latest Probe Agent", ex);
                // notifyFailure is assigned only after run returns, so it still holds false if the
                // constructor or run throws.
                return notifyFailure ? (byte) -1 : 0;
            }
        }
    }

    private static class AgentJreUpdate implements DataSenderConstants
    {
        private AgentJreUpdate()
        {
            // The pending config lives in the agent conf directory, and its mere presence is what
            // makes checkJreUpdateRequired look further.
            tempJreVersionFile = new File(AgentConstants.AGENT_CONF + File.separator + "JreVersionConfig.conf");
        }

        private static volatile AgentJreUpdate agentJreUpdate = null;
        private final File tempJreVersionFile ;
        /**
         * Installed version config; it is compared with the pending one and replaced by it after a
         * successful download.
         */
        private final File jreVersionFile = new File(AgentConstants.AGENT_JRE_VERSION_FILE);

        private static AgentJreUpdate getInstance()
        {
            if (agentJreUpdate == null)
            {
                agentJreUpdate = new AgentJreUpdate();
            }
            return agentJreUpdate;
        }

        private void checkAndUpdateJre()
        {
            try
            {
                if (checkJreUpdateRequired())
                {
                    LOGGER.log(Level.INFO, "Jre update required for agent");
                    downloadAndExtractJre();
                }
                else
                {
                    // Deleting the pending file when versions match makes the next check return
                    // false at its first existence test.
                    FileUtil.deleteFileIfExists(tempJreVersionFile);
                    LOGGER.log(Level.INFO, "Jre update not required for agent");
                }

            }
            catch (Exception ex)
            {
                LOGGER.log(Level.SEVERE, "Error occurred in Jre update check ", ex);
            }
        }

        /**
         * Returns false without the pending file and true when only the pending file exists;
         * otherwise it compares agent.jre.version in both, with a missing key read as empty, so 11
         * against 17 gives true while two files both lacking the key give false.
         */
        private boolean checkJreUpdateRequired() throws IOException
        {
            if (tempJreVersionFile.exists())
            {
                if (jreVersionFile.exists())
                {
                    Properties tmpProp = new Properties();
                    Properties prop = new Properties();
                    try (FileInputStream tempConfig = new FileInputStream(jreVersionFile);
                         FileInputStream config = new FileInputStream(tempJreVersionFile))
                    {
                        tmpProp.load(tempConfig);
                        prop.load(config);
                    }
                    return !prop.getProperty("agent.jre.version", "").equals(tmpProp.getProperty("agent.jre.version", ""));
                }
                else
                {
                    return Boolean.TRUE;
                }
            }
            else
            {
                return Boolean.FALSE;
            }
        }

        private void downloadAndExtractJre() throws IOException
        {
            // Stale jrenew, jreold and jre1 directories are removed first so extraction and the
            // later move start from empty targets.
            preJreDownloadAction();
            if (download())
            {
                FileUtil.deleteFileIfExists(jreVersionFile);
                // Renaming the pending config over the installed one records the new version, so
                // after the restart the check finds no pending file and returns false.
                tempJreVersionFile.renameTo(jreVersionFile);
                // On Windows the downloaded jre.zip under AGENT_HOME is unpacked into jrenew, its
                // jre folder is moved to jre1 replacing any existing one, and the zip is deleted;
                // other platforms go straight to restart.
                if (AgentUtils.isWindows())
                {
                    LOGGER.log(Level.INFO, "Extracting the JRE zip file");
                    FileUtil.extractFiles(AgentConstants.AGENT_HOME + File.separator + "jre.zip", AgentConstants.AGENT_HOME + File.separator + "jrenew");
                    LOGGER.log(Level.INFO, "Moving the zip to jre1");
                    Files.move(new File(AgentConstants.AGENT_HOME + File.separator + "jrenew" + File.separator + "jre").toPath(), new File(AgentConstants.AGENT_HOME + File.separator + "jre1").toPath(), StandardCopyOption.REPLACE_EXISTING);
                    FileUtil.deleteFileIfExists(AgentConstants.AGENT_HOME + File.separator + "jre.zip");
                }
                AgentUtils.restart();
            }
            else
            {
                // The pending config is left in place here, so a later check still sees a version
                // difference and tries again.
                notifyUpdateFailure();
                LOGGER.log(Level.SEVERE, "Problem in downloading zip for jre");
            }
        }

        private void preJreDownloadAction()
        {
            FileUtil.deleteFileIfExists(new File[]
            {
                new File(AgentConstants.AGENT_HOME + File.separator + "jrenew")
                , new File(AgentConstants.AGENT_HOME + File.separator + "jreold")
                , new File(AgentConstants.AGENT_HOME + File.separator + "jre1")
            });
        }

        private boolean download()
        {
            try
            {
                // Uses the JRE upgrade action with no task; success needs both no flagged
                // exception and isUpdated, and any thrown exception counts as failure.
                AgentProbeUpdateDownloader download = new AgentProbeUpdateDownloader(ServerTask.CHECK_AND_INITIATE_AGENT_JRE_UPGRADE.name(), true, null);
                download.run();
                return !download.isException && download.isUpdated;
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.SEVERE, "Problem in downloading jre {0}", ex);
            }
            return false;
        }
    }
}
