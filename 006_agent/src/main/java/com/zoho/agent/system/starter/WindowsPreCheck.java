/*
 * Runs Windows start-up checks that can require an agent restart. The heap check compares a
 * pending wrapper_temp.conf against a size derived from the running JVM's maximum heap. It then
 * either rewrites conf/wrapper.conf line by line with the larger maximum or moves the temp file
 * into place. The conf move check relocates files listed in conf/moveConfFiles.json, and both
 * checks return whether anything changed.
 */
package com.zoho.agent.system.starter;

import com.zoho.agent.utils.AgentConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

class WindowsPreCheck extends StarterPreCheck {
    
    private static final Logger LOGGER = Logger.getLogger(WindowsPreCheck.class.getName());
    /**
     * Lines that start with commentChar after trimming are copied unchanged, and assignChar splits
     * a setting into key and value.
     */
    private static char commentChar = '#';
    private static char assignChar = '=';

    @Override
    boolean updateHeapMemory() {
        File file = new File(AgentConstants.AGENT_CONF + File.separator + "wrapper_temp.conf");
        File actualFile = new File(AgentConstants.AGENT_CONF + File.separator + "wrapper.conf");
        if (file.exists()) {
            LOGGER.log(Level.INFO, "Updating the heap memory for windows");
            // Uses integer arithmetic on megabytes, dividing by 89 before multiplying by 100, so a
            // 1024 MB limit gives 1024 / 89 = 11, then 1100.
            int currentHeapMemory = Double.valueOf(((Runtime.getRuntime().maxMemory() / 1048576L) / 89) * 100).intValue();
            Properties tmpProp = new Properties();
            try (FileInputStream tempConfig = new FileInputStream(file)) {
                tmpProp.load(tempConfig);
                // A missing wrapper.java.maxmemory counts as 1024; a non-numeric value throws and
                // is only logged, leaving needRestart as it was.
                int tempValue = Integer.parseInt(tmpProp.getProperty("wrapper.java.maxmemory", "1024"));
                if (tempValue < currentHeapMemory) {
                    updateHeapMemoryInWrapperFile(currentHeapMemory, file);
                } else {
                    // Closes the stream before the delete and rename so the temp file is not still
                    // open while it is moved over wrapper.conf.
                    tempConfig.close();
                    if (actualFile.exists()) {
                        actualFile.delete();
                    }
                    file.renameTo(actualFile);
                }
                // Reached after either branch finishes without an exception.
                needRestart = true;

            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Error occured for updating the heap memory for windows");
            }

        }
        if (needRestart) {
                                                LOGGER.log(Level.SEVERE, "Deleting the temp wrapper file");
            // In the rewrite branch the temp file still exists and is removed here; after a
            // successful rename nothing remains at that path.
            file.delete();
        }
        return needRestart;
    }
    
     @Override
     boolean moveConfFiles() {
         boolean restartRequired = Boolean.FALSE;
        File moveFile = new File("." +  File.separator + "conf" + File.separator + "moveConfFiles.json");
        if (moveFile.exists()) {
            try {
                JSONArray data = (JSONArray) new JSONParser().parse(new FileReader(moveFile));
                for(Object values : data) {
                    JSONObject value = (JSONObject)values;
                    String fileSeparator = File.separator;
                    // String.replaceAll treats a backslash in the replacement as an escape, so on
                    // Windows the separator is doubled to produce one literal backslash.
                    fileSeparator = fileSeparator.equals("\\")?fileSeparator+fileSeparator:fileSeparator;
                    // JSON paths separate segments with commas and resolve from the working
                    // directory, so a from value of conf,a.conf becomes ./conf/a.conf on Unix.
                    String fromPath = "."+File.separator+String.valueOf(value.get("from")).replaceAll(",", fileSeparator);
                    String toPath   = "."+File.separator+String.valueOf(value.get("to")).replaceAll(",", fileSeparator);
                     // Entries whose source is absent are skipped, and an existing destination is
                     // overwritten.
                     if(new File(fromPath).exists()){
                         Files.move(Paths.get(fromPath),Paths.get(toPath),StandardCopyOption.REPLACE_EXISTING);
                         LOGGER.log(Level.INFO, "Moved the file - {0} to {1}", new Object[]{fromPath, toPath});
                         restartRequired = Boolean.TRUE;
                     }

                }
                
            } catch (Exception ex) {
                // An exception ends the loop early; moves already made stay in place and still
                // make the method return true.
                LOGGER.log(Level.SEVERE, "Error occurred while moving the conf files " + ex.getMessage());
            }

        }
        return restartRequired;
    }


    private void updateHeapMemoryInWrapperFile(int heapMry, File file) throws IOException {
        File actualFile = new File("." + File.separator + "conf" + File.separator + "wrapper.conf");
        // Reads the temp file and writes conf/wrapper.conf under the working directory, deleting
        // the old one first, so a failure partway leaves only what was written so far.
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            actualFile.delete();
            try (FileOutputStream os = new FileOutputStream(actualFile);
                 BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os))) {
                String line;
                while ((line = br.readLine()) != null) {
                    // Only uncommented lines that mention wrapper.java.maxmemory are rewritten;
                    // every other line is copied as read.
                    if (line.trim().contains("wrapper.java.maxmemory") && !line.trim().startsWith(String.valueOf(commentChar))) {
                        writeLineToFile(bw, updateValue(line, heapMry));
                    } else {
                        writeLineToFile(bw, line);
                    }
                    bw.flush();
                }
            }
        }
    }

    private void writeLineToFile(BufferedWriter bw, String line) throws IOException {
        bw.write(line);
        bw.newLine();
    }

    private String updateValue(String data, int actualHeapMemory) {
        String[] dataArr = data.split(String.valueOf(assignChar));
        // Keeps the key text before '=' and replaces the value with the larger of the two, e.g.
        // wrapper.java.maxmemory=1024 with 1100 becomes wrapper.java.maxmemory=1100, while 2048
        // stays.
        return dataArr[0] + assignChar + getHeapMemory(dataArr[1].trim(), actualHeapMemory);
    }

    private int getHeapMemory(String data, int actualHeapMemory) {
        return Integer.parseInt(data) > actualHeapMemory ? Integer.parseInt(data) : actualHeapMemory;
    }

}
