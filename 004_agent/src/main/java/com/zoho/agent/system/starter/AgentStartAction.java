/*
 * Run with one command argument, the class writes one value into a .txt file under the agent home:
 * getClassList writes the driver classpath, getHeapMemory the heap size, and getDefaultAgentPort
 * the port. Before any command runs, the constructor restores drivers.json from its temp copy and
 * makes sure heapMemory.conf exists, so each command finds those files in place. main needs at
 * least one argument, and an unknown command writes nothing.
 */
package com.zoho.agent.system.starter;

import com.zoho.agent.utils.AgentUtils;
import com.zoho.agent.utils.FileUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class AgentStartAction {

    private static final Logger LOGGER = Logger.getLogger(AgentStartAction.class.getName());

    /**
     * The agent.home system property wins; without it, the home is the JVM's current working
     * directory, and every conf and output path below is built on it.
     */
    private static final String HOME_PATH = System.getProperty("agent.home") != null ? System.getProperty("agent.home") : Paths.get("").toAbsolutePath().toString();
    private static final String CONF_PATH = HOME_PATH + File.separator + "conf";
    private static final String TEMP_FILE_PATH = CONF_PATH + File.separator+ "drivers_temp.json";
    private static final String AGENT_DRIVERS_CP_FILE = CONF_PATH + File.separator+ "drivers.json";
    private static final String AGENT_HEAP_MEMORY_CONF = CONF_PATH + File.separator + "heapMemory.conf";
    private static final String AGENT_CONFIG_FILE = CONF_PATH + File.separator + "serveragent.config";

    private static final String CLASSPATH = "classpath";
    private static final String HEAP_MEMORY = "HEAPMEMORY";
    private static final String DEFAULT_AGENT_PORT = "DEFAULT_AGENT_PORT";

    private static final String GET_CLASS_LIST = "getClassList";
    private static final String GET_HEAP_MEMORY = "getHeapMemory";
    private static final String GET_DEFAULT_AGENT_PORT = "getDefaultAgentPort";

    public static void main(String[] args) {
        AgentStartAction agentStartAction = new AgentStartAction();

        // Commands must match exactly, including case; any other value falls through and produces
        // no output.
        switch (args[0]) {
            case GET_CLASS_LIST:
                agentStartAction.getClassPath();
                break;
            case GET_HEAP_MEMORY:
                agentStartAction.getHeapMemory();
                break;
            case GET_DEFAULT_AGENT_PORT:
                agentStartAction.getDefaultAgentPort();
                break;
        }
    }

    public AgentStartAction(){
        File file = new File(AGENT_DRIVERS_CP_FILE);
        File tempFile = new File(TEMP_FILE_PATH);
        // drivers.json is restored from drivers_temp.json only when the main file is missing and
        // the temp copy exists; if both exist, the temp file is left as it is.
        if ((!file.exists()) && tempFile.exists()) {
            if (tempFile.renameTo(file)) {
                FileUtil.deleteFileIfExists(tempFile);
            }
        }
        // A failure here is only logged, so the requested command still runs.
        try{
            createHeapMemoryFile();
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Error occurred while creating heap memory file", e);
        }
    }

    private void createHeapMemoryFile() throws Exception{
        File file = new File(AGENT_HEAP_MEMORY_CONF);
        if (!file.exists()) {
            file.createNewFile();
            Properties prop = new Properties();
            // A newly created file gets HEAPMEMORY=1280 passed to AgentUtils.loadPropFile; an
            // existing file is never touched, so a value set there is kept.
            prop.setProperty(HEAP_MEMORY, "1280");
            AgentUtils.loadPropFile(AGENT_HEAP_MEMORY_CONF, prop);
        }
    }

    private void getClassPath(){
        try(FileReader fileReader = new FileReader(AGENT_DRIVERS_CP_FILE)) {
            StringBuilder finalClassList = new StringBuilder();
            JSONParser jsonParser = new JSONParser();
            JSONObject data = (JSONObject) jsonParser.parse(fileReader);
            JSONArray classList = (JSONArray) data.get(CLASSPATH);
            // Every entry is followed by a colon, so ["a.jar", "b.jar"] becomes "a.jar:b.jar:"
            // with a trailing separator.
            for (Object cls : classList) {
                finalClassList.append(cls).append(":");
            }
            writeDataToTempFile(String.valueOf(finalClassList), HOME_PATH + File.separator + "classpath.txt");
        } catch (IOException | ParseException e) {
            LOGGER.log(Level.SEVERE, "Error Occured while getting classpath :: {0}", e.getMessage());
        }
    }

    private void getHeapMemory(){
        // The default 1024 applies only when heapMemory.conf lacks the HEAPMEMORY key; a null
        // result from readPropertyFile makes requireNonNull throw a NullPointerException.
        writeDataToTempFile(Objects.requireNonNull(AgentUtils.readPropertyFile(AGENT_HEAP_MEMORY_CONF)).getProperty(HEAP_MEMORY, "1024"), HOME_PATH + File.separator + HEAP_MEMORY + ".txt");
    }

    private void getDefaultAgentPort() {
        // This follows the same pattern as getHeapMemory: it reads DEFAULT_AGENT_PORT from
        // serveragent.config, falls back to 8788, and writes the result to DEFAULT_AGENT_PORT.txt.
        writeDataToTempFile(Objects.requireNonNull(AgentUtils.readPropertyFile(AGENT_CONFIG_FILE)).getProperty(DEFAULT_AGENT_PORT, "8788"), HOME_PATH + File.separator + DEFAULT_AGENT_PORT + ".txt");
    }


    private void writeDataToTempFile(String value,String filePath){
        File file = new File(filePath);
        // The old file is removed before writing, so a failed write leaves no file rather than an
        // old value; PrintWriter adds a line separator after the value, and write errors are
        // logged, not thrown.
        FileUtil.deleteFileIfExists(file);
        try (PrintWriter out = new PrintWriter(file)) {
            out.println(value);
        }catch (Exception ex){
            LOGGER.log(Level.SEVERE, "Error occured while writing classpath or heap size to file :: {0}",ex.getMessage());
        }
    }

}
