/*
 * Applies the relocations listed in conf/moveConfFiles.json, resolved against the working
 * directory, and reports whether any file was moved so the caller can restart.
 */
package com.zoho.agent.system.starter;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Pre Check for starting Windows Agent
 */
class WindowsPreCheck extends StarterPreCheck {

    private static final Logger LOGGER = Logger.getLogger(WindowsPreCheck.class.getName());
    private static char commentChar = '#';
    private static char assignChar = '=';


    WindowsPreCheck() {
    }

    /**
     * Moves the conf file to conf folder and returns restart is needed or not
     * @return boolean status
     */
    @Override
    boolean moveConfFiles() {
        // Stays false unless at least one listed source exists and is moved.
        boolean restartRequired = Boolean.FALSE;
        File moveFile = new File("."+File.separator+"conf"+File.separator+ "moveConfFiles.json");
        if (moveFile.exists()) {
            try {
                // The file holds a JSON array of objects with from and to paths whose segments are
                // separated by commas.
                JSONArray data = (JSONArray) new JSONParser().parse(new FileReader(moveFile));
                for (Object values : data) {
                    JSONObject value = (JSONObject) values;
                    String fileSeparator = (File.separator);
                    // The backslash is doubled because replaceAll treats it as an escape in the
                    // replacement; "conf,a.conf" becomes .\conf\a.conf.
                    fileSeparator = fileSeparator.equals("\\") ? fileSeparator + fileSeparator : fileSeparator;
                    String fromPath = "." + File.separator + String.valueOf(value.get("from")).replaceAll(",", fileSeparator);
                    String toPath = "." + File.separator + String.valueOf(value.get("to")).replaceAll(",", fileSeparator);
                    // Missing sources are skipped, and an existing target is replaced.
                    if (new File(fromPath).exists()) {
                        Files.move(Paths.get(fromPath),Paths.get(toPath),StandardCopyOption.REPLACE_EXISTING);
                        LOGGER.log(Level.INFO,"Moved the file - {0} to {1}",new Object[] {fromPath,toPath});
                        restartRequired = Boolean.TRUE;
                    }
                }
            } catch (Exception ex) {
                // An error stops the remaining entries but keeps the result of moves already made.
                LOGGER.log(Level.SEVERE,"Error occurred while moving the conf files " + ex.getMessage());
            }
            return restartRequired;
        }
        return Boolean.FALSE;
    }

}
