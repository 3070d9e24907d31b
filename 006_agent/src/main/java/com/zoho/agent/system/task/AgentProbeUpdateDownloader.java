/*
 * Downloads agent upgrades, JRE upgrades and driver packages, chosen by the action string given at
 * construction. transferData dispatches on that action. The upgrade paths first ask the server for
 * a download url through ZAClient. Every path streams the file to AGENT_UPDATE_FILE_PATH and, when
 * unzipData is set, extracts it into AGENT_HOME. Outcomes are left in public flags readable after
 * the run, and the driver path also reports back through a TaskDataSender.
 */
package com.zoho.agent.system.task;

import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.Scheduler;
import com.zoho.agent.framework.ZAClient;
import com.zoho.agent.framework.communication.AbstractAgentDataSender;
import com.zoho.agent.framework.communication.DataSenderConstants;
import com.zoho.agent.framework.factory.AgentTaskFactory;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.FailureTaskResponse;
import com.zoho.agent.framework.task.SuccessTaskResponse;
import com.zoho.agent.framework.task.intrface.AgentTask;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.agent.utils.AgentAPI;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentUtils;
import com.zoho.agent.utils.FileUtil;
import com.zoho.agent.utils.ServerTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import org.json.JSONObject;

public class AgentProbeUpdateDownloader extends AbstractAgentDataSender implements DataSenderConstants {

    private static final Logger LOGGER = Logger.getLogger(AgentProbeUpdateDownloader.class.getName());
    private final String action;
    private final boolean unzipData;
    /**
     * isException is set by any caught failure; isRestartRequired starts true and only the driver
     * path changes it.
     */
    public boolean isException = false;
    public boolean isUpdated = false;
    public boolean isRestartRequired = true;
    public boolean notifyFailure = true;
    /**
     * Raw task message JSON, used only by the driver download.
     */
    private String taskMessage;

    public AgentProbeUpdateDownloader(String action, boolean unzipData, String taskMessage) {
        url = url + AgentAPI.AGENT_UPDATE.getUrl();
        this.action = action;
        this.unzipData = unzipData;
        this.taskMessage = taskMessage;
    }

    protected void downloadAndWriteFiles(String downloadUrl) throws IOException {
        File updateFile = new File(AgentConstants.AGENT_UPDATE_FILE_PATH);
        // Creates the parent directory when it is missing; otherwise removes any previous download
        // so the new one starts from an empty file.
        if (!updateFile.getParentFile().exists()) {
            updateFile.getParentFile().mkdirs();
        } else {
            FileUtil.deleteFileIfExists(updateFile);
        }
        try (BufferedInputStream bis = new BufferedInputStream(new URL(downloadUrl).openStream());
                FileOutputStream fis = new FileOutputStream(updateFile);) {
            byte[] buffer = new byte[2048];
            int count;
            // Copies in 2048-byte chunks until the stream reports end of data.
            while ((count = bis.read(buffer, 0, 2048)) != -1) {
                fis.write(buffer, 0, count);
            }
        }
        LOGGER.log(Level.INFO, "[ Data Downloader ] [Success ]");
        if (unzipData) {
            LOGGER.log(Level.INFO, "[ Data Downloader ] Going to extract the downloaded data ");
            // Extraction happens here whenever the constructor was given unzipData true.
            FileUtil.extractFiles(AgentConstants.AGENT_UPDATE_FILE_PATH, AgentConstants.AGENT_HOME);
        }
    }

    @Override
    protected void transferData() throws Exception {
        LOGGER.log(Level.INFO, "[ UPDATE ] [ Get download url ]");
        try {
            // An action matching none of the four tasks does nothing and leaves every flag at its
            // initial value.
            if (ServerTask.INITIATE_AGENT_UPGRADE.name().equals(action)) {
                executeProbeUpdate();
            } else if( ServerTask.INITIATE_MANDATORY_AGENT_UPGRADE.name().equals(action)){
                executeMandatoryProbeUpdate();
            } else if (ServerTask.CHECK_AND_INITIATE_AGENT_JRE_UPGRADE.name().equals(action)) {
                executeProbeJreUpdate();
            } else if (ServerTask.DRIVERS_DOWNLOAD_FOR_AGENT.name().equals(action)) {
                executeDriverDownload(taskMessage);
            }
        } catch (Exception ex) {
            // Failures from every branch end here and are logged, and isException is set instead
            // of rethrowing to the caller.
            LOGGER.log(Level.SEVERE, "[ Failed while checking if jre can be updated ]  ", ex);
            isException = true;
        }
    }

    private void executeProbeJreUpdate() throws Exception {
        paramValues = getZRAgentCheckJreUpdateParamMap();
        LOGGER.log(Level.INFO, "[ Data Downloader - Starting Download ] - {0} ------------- {1}", new Object[]{paramValues, action});
        HashMap respHeader = ZAClient.getInstance().checkJreUpdate(url, paramValues, headersPair);
        // Boolean.parseBoolean gives false for a missing header, so no update is attempted.
        boolean isUpdateRequired = Boolean.parseBoolean((String) respHeader.get("updaterequired"));
        if (isUpdateRequired) {
            LOGGER.log(Level.INFO, "[ JRE Update required ]");
            String downloadUrl = (String) respHeader.get("headerurl");
            LOGGER.log(Level.INFO, "[ Data Downloader -  Header URL - {0}", downloadUrl);
            if (downloadUrl != null) {
                // Starts a repeating AgentStatusCheck before the download, with a period of
                // PROBE_STATUS_UPDATE_TIME seconds in milliseconds, e.g. 30 becomes 30000. A
                // missing or non-numeric setting throws before any download.
                Scheduler.getInstance().scheduleRepetitiveTask(new AgentStatusCheck(), 0L, TimeUnit.SECONDS.toMillis(Long.parseLong(AgentConstants.getAgentConfig().getProperty("PROBE_STATUS_UPDATE_TIME"))));
                downloadAndWriteFiles(downloadUrl);
                isUpdated = Boolean.TRUE;
            }
        }
    }

    private void executeProbeUpdate() throws Exception {
        paramValues = getZRAgentDataDownloaderParamsMap();
        download();
    }
    private void executeMandatoryProbeUpdate() throws Exception {
        paramValues = getZRAgentMandatoryUpdateParamsMap();
        download();
    }

    //Fetches the update download url and downloads the update if one is given
    private void download() throws Exception {
            LOGGER.log(Level.INFO, "[ Data Downloader - Starting Download ] - {0}  ------------- {1}", new Object[]{paramValues, action});
            HashMap respHeader = ZAClient.getInstance().updateDownloader(url, paramValues, headersPair);
            String downloadUrl = (String) respHeader.get("headerurl"); //No I18N
            LOGGER.log(Level.INFO, "[ Data Downloader -  Header URL - {0}", downloadUrl);
            // An empty or absent header url means no update is offered, and isUpdated stays false.
            if (downloadUrl != null && !downloadUrl.isEmpty()) {
                downloadAndWriteFiles(downloadUrl);
                // Only the mandatory upgrade records its minorVersion header in the version file.
                if (ServerTask.INITIATE_MANDATORY_AGENT_UPGRADE.name().equals(action)) {
                    markAsAppliedPatch((String)respHeader.get("minorVersion")); //No I18N. 
                }
                isUpdated = true;
            }
    }
    
    //Records the applied minor version in the agent version property file
    private void markAsAppliedPatch(String minorVersion){
        // The regex needs the escape because a bare dot would match any character.
        String [] agentVersion = AgentConstants.getAgentVersion().split("\\.");
            if(agentVersion.length > 3) {
                agentVersion[agentVersion.length - 1] = minorVersion;
                StringBuilder version = new StringBuilder();
                IntStream.range(0, agentVersion.length).forEach(i -> {
                    version.append(agentVersion[i]);
                    if (i < (agentVersion.length - 1)) {
                        version.append(".");
                    }
                });
                AgentUtils.modifyPropertyFile(AgentConstants.AGENT_VERSION_PROP_FILE, "agent.version", version.toString(), "ADD_PROPERTY");
            } else {
                AgentUtils.modifyPropertyFile(AgentConstants.AGENT_VERSION_PROP_FILE, "agent.version", AgentConstants.getAgentVersion() + "." + minorVersion, "ADD_PROPERTY");
            }
    }
    
    private void executeDriverDownload(String taskMessage) throws Exception {
        Exception errorVal = null;
        // These steps sit outside the inner try, so a bad task message goes to transferData's
        // handler and no task response is sent.
        AgentTaskMessage taskMsg = AgentTaskMessage.deserializeTaskMessage(taskMessage);
        AgentTask task = AgentTaskFactory.getAgentTask(taskMsg);
        AgentTaskResponse agentTaskResponse = null;
        JSONObject response = new JSONObject();
        LOGGER.log(Level.INFO, "[ UPDATE ] [ Get driver download url ]");
        try {
            JSONObject jsonObject = new JSONObject(taskMessage);
            String downloadUrl = jsonObject.getString("DOWNLOAD_URL"); //No I18N
            // Defaults to false, replacing the field's initial true for this path.
            isRestartRequired = jsonObject.optBoolean("ISRESTARTREQUIRED",false); //No I18N
            downloadAndWriteFiles(downloadUrl);
            if (unzipData) {
                LOGGER.log(Level.INFO, "[ Driver Downloader ] Going to extract the driver downloaded data ");
                FileUtil.extractFiles(AgentConstants.AGENT_UPDATE_FILE_PATH, AgentConstants.AGENT_HOME);
                isUpdated = true;
            }
            agentTaskResponse = new SuccessTaskResponse(task);
            response.put("status", "success");
        } catch (Exception ex) {
            isException =  true;
            // Clears notifyFailure, while the failure itself is reported below through a
            // FailureTaskResponse that wraps the caught exception.
            notifyFailure = false;
            errorVal = ex;
            LOGGER.log(Level.SEVERE, "[ Failed while checking if driver can be updated ]  ",ex);
        }
        if (isException) {
            // Every driver failure is reported as UNKNOWN_ERROR, with the caught exception as its
            // cause.
            agentTaskResponse = new FailureTaskResponse(task, new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR, null, errorVal));
            response.put("status", "failure");
        }  
        agentTaskResponse.setResponse(response);
        TaskDataSender msgTransfer = new TaskDataSender(agentTaskResponse);
        // Calls run directly instead of handing the sender to the scheduler.
        msgTransfer.run();
    }
}
