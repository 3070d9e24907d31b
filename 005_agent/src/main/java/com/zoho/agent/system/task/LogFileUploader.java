/*
 * Collects agent log files into data.zip under the agent home and uploads it to the file uploader
 * endpoint. logFetchType is a static regex shared by all instances; the one-argument constructor
 * sets it, and zipLogFile uses it to choose which log file names to include. transferData builds
 * the zip, sends it through ZAClient and logs the returned status, logging rather than rethrowing
 * any failure.
 */
package com.zoho.agent.system.task;

import com.zoho.agent.framework.ZAClient;
import com.zoho.agent.framework.communication.AbstractAgentDataSender;
import com.zoho.agent.utils.AgentAPI;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogFileUploader extends AbstractAgentDataSender {

    private static final Logger LOGGER = Logger.getLogger(LogFileUploader.class.getName());
    /**
     * Static, so the value from the most recent constructor call applies to every upload.
     * Pattern.matches throws on null, and zipLogFile's catch logs that.
     */
    public static String logFetchType;

    /**
     * Leaves logFetchType as it is, so a previous value is reused.
     */
    LogFileUploader() {
        url = url + AgentAPI.FILE_UPLOADER.getUrl();
        paramValues = getFileUploaderParamsMap();
    }

    public LogFileUploader(String logFetchType) {
        this();
        LogFileUploader.logFetchType = logFetchType;
    }

    public static String zipLogFile() {
        String logFilePath = AgentConstants.AGENT_HOME + File.separator + "data.zip";
        try {
            File logFiles = new File(AgentConstants.AGENT_LOGS);
            // list returns null when the path is not a readable directory; requireNonNull then
            // throws, and the catch below logs it.
            String[] files = logFiles.list();
            // Removes the previous archive so files from an earlier run are not kept.
            FileUtil.deleteFileIfExists(logFilePath);
            try (FileOutputStream fos = new FileOutputStream(logFilePath); ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos))) {
                zos.setLevel(Deflater.BEST_COMPRESSION);
                byte[] data = new byte[2048];
                LOGGER.log(Level.INFO,"Adding files");
                for (String file : Objects.requireNonNull(files)) {
                    // Lock files are skipped, and the regex must match the whole name, so
                    // ".*\.log" matches "agent.log" but "log" does not.
                    if (!file.endsWith(".lck") && Pattern.matches(logFetchType, file)) {
                        try (FileInputStream fis = new FileInputStream(AgentConstants.AGENT_LOGS + File.separator + file); BufferedInputStream bis = new BufferedInputStream(fis, 2048)) {
                            ZipEntry entry = new ZipEntry(file);
                            zos.putNextEntry(entry);
                            int count;
                            while ((count = bis.read(data, 0, 2048)) != -1) {
                                zos.write(data, 0, count);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Problem in creating logs zip file", ex);
        }
        // The path is returned even after a failure, so the caller uploads whatever exists there.
        return logFilePath;
    }

    @Override
    protected void transferData() throws Exception {
        LOGGER.log(Level.INFO, "[ Logging ] : \nParams : {0}", paramValues.toString());
        try {
            // The archive is rebuilt on each transfer, using the current logFetchType.
            File logfile = new File(zipLogFile());
            HashMap resHeader = (HashMap) ZAClient.getInstance().logFileUploader(url, paramValues, headersPair, logfile);
            String status = (String) resHeader.get("status");
            LOGGER.log(Level.INFO, "MESSAGE SENDER STATUSCODE ::: {0}", status);
            LOGGER.log(Level.INFO, "[ Logging Completed ] ");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while uploading the log file", e);
        }
    }
}
