/*
 * Static helpers for the agent process: reading and rewriting Java properties files, looking up
 * config values with a fallback, restarting or shutting down the process, and keeping the user
 * config as an encrypted JSON file. modifyPropertyFile is built on readPropertyFile and
 * loadPropFile. Each edit reads the whole file, changes it in memory, then rewrites the whole
 * file. restart and restartAgent branch on isWindows. On Windows they launch a batch script and
 * log its output; elsewhere the JVM exits with a status that tells a restart from an upgrade. The
 * JSON config is decrypted on read and encrypted on write through AgentCryptoUtil.
 */
package com.zoho.agent.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AgentUtils {

	/**
	 * Action values compared in modifyPropertyFile; any other string leaves the loaded properties
	 * unchanged before they are written back.
	 */
	public static final String ADD_PROPERTY = "ADD_PROPERTY";
	public static final String DELETE_PROPERTY = "DELETE_PROPERTY";
	/**
	 * Exit statuses passed to System.exit: 99 for a plain restart and 25 after an upgrade on
	 * non-Windows systems, 0 for a normal shutdown and 1 for a shutdown on error.
	 */
	public static final byte AGENT_RESTART_CODE = 99;
	public static final byte AGENT_UPGRADED_CODE = 25;
	public static final byte AGENT_SHUTDOWN_CODE = 0;
	public static final byte AGENT_SHUTDOWN_ERROR_CODE = 1;
	
	private static final Logger LOGGER = Logger.getLogger(AgentUtils.class.getName());

	/**
	 * Returns null rather than an empty Properties, both when the file is missing and when loading
	 * fails, so callers must check for null.
	 */
	public static Properties readPropertyFile(String path) {
		Properties prop = new Properties();
		try {
			File propFile = new File(path);
			if (!propFile.exists()) {
				LOGGER.log(Level.WARNING, "File {0} not exist.", path);
				return null;
			}
			try (FileInputStream fis = new FileInputStream(propFile)) {
				prop.load(fis);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception occurred while reading the property file", ex);
			return null;
		}
		return prop;
	}

	/**
	 * Despite the name, this writes the properties to the file and replaces its contents; a
	 * failure is logged and not reported to the caller.
	 */
	public static void loadPropFile(String file, Properties prop) {
		try (FileOutputStream outs = new FileOutputStream(file)) {
			prop.store(outs, null);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception occurred while loading the property file", ex);
		}
	}

	/**
	 * Returns false when the file is missing for an add or delete: the null from readPropertyFile
	 * makes requireNonNull throw, and the catch turns that into false.
	 */
	public static boolean modifyPropertyFile(String filePath, String key, String value, String action) {
		try {
			Properties props = readPropertyFile(filePath);
			if (action.equals(ADD_PROPERTY)) {
				LOGGER.log(Level.INFO, "Received Command to add/update the property");
				Objects.requireNonNull(props).setProperty(key, value);
			} else if (action.equals(DELETE_PROPERTY)) {
				LOGGER.log(Level.INFO, "Received Command to delete the property");
				Objects.requireNonNull(props).remove(key);
			}
			loadPropFile(filePath, props);
			return true;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception occurred while modifying the property file", ex);
		}
		return false;
	}

	public static boolean isWindows() {
		return AgentOS.getOS() == AgentOS.Windows.osInt;
	}

	public static void restartAgent(boolean isUpdate) {
		try {
			LOGGER.log(Level.INFO, "Restart Action Called");
			// The pending update archive is looked up under the agent.home system property, or
			// under the current working directory when that property is not set.
			File updateFile = new File(
					(System.getProperty("agent.home") != null ? System.getProperty("agent.home")
							: Paths.get("").toAbsolutePath().toString()) + File.separator + "update" + File.separator + "update.zip");
			if (updateFile.exists()) {
				updateFile.delete();
			}
			Thread.sleep(2000);
			if (isWindows()) {
				restartWinAgent();
			} else {
				restartLinuxAgent(isUpdate);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception occurred in restarting the agent", ex);
		}

	}

	private static void restartWinAgent() throws IOException {
		LOGGER.log(Level.INFO, "Restart for the windows is called");
		Process p = Runtime.getRuntime().exec("cmd /c StartServer.bat update"); 
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			// Logging each output line reads until the script closes its standard output, so this
			// call blocks for as long as the script keeps it open.
			reader.lines().forEach(s -> LOGGER.log(Level.INFO, s));
		}
	}

	private static void restartLinuxAgent(boolean isUpdate) {
		try {
			LOGGER.log(Level.INFO, "Restart Action is called for linux");
			// The status tells an upgrade (25) from a plain restart (99).
			System.exit(isUpdate ? AGENT_UPGRADED_CODE : AGENT_RESTART_CODE);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception occurred in restarting the linux agent", ex);
		}
	}

	/**
	 * Falls back to defaultVal when the key is absent, its value is empty, or its value is the
	 * literal text null; for example KEY=null yields defaultVal.
	 */
	public static String getProperty(Properties config, String key, String defaultVal) {
		try {
			if (!config.containsKey(key)) {
				return defaultVal;
			}
			String val = config.getProperty(key);
			if (val == null || val.equals("null") || val.isEmpty()) {
				return defaultVal;
			}
			return val;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting the property", ex);
		}
		return defaultVal;
	}

	public static void shutDownAgent() {
		try {
			LOGGER.log(Level.INFO, "Agent is shutting down");
			System.exit(AGENT_SHUTDOWN_CODE);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception  occurred while shutting down the agent", ex);
		}
	}

	public static void shutDownAgentOnError() {
		try {
			LOGGER.log(Level.INFO, "Agent is shutting down due to error");
			System.exit(AGENT_SHUTDOWN_ERROR_CODE);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception  occurred while shutting down the agent", ex);
		}
	}
 
	public static File getAgentLockFile(){
		return new File(AgentConstants.AGENT_LOCK_FILE);
	}

	/**
	 * Creates an empty file if needed. An empty or whitespace-only file yields an empty
	 * JSONObject; otherwise the content is decrypted before parsing.
	 */
	public static JSONObject getUserConfig() throws Exception{
		File file = new File(AgentConstants.USER_CONFIG_FILE);
		FileUtil.checkAndCreateFile(file);
		String data  = FileUtil.getStringFromFile(file);
		return (data == null || data.trim().length() == 0) ? new JSONObject() : new JSONObject(AgentCryptoUtil.decrypt(data));
	}
	
	/**
	 * Overwrites the whole file with the encrypted form of the JSON text, the format that
	 * getUserConfig decrypts.
	 */
	public static void saveUserConfig(JSONObject tokenJSON) throws Exception{
		File file = new File(AgentConstants.USER_CONFIG_FILE);
		FileUtil.checkAndCreateFile(file);
		FileUtil.writeStringToFile(file, AgentCryptoUtil.encrypt(tokenJSON.toString()));
	}
	
	/**
	 * On non-Windows systems this is an upgrade restart, so the process exits with status 25.
	 */
	public static void restart() {
		if(isWindows()) {
			updateWinAgent();
		}else {
			restartAgent(true);
		}
	}
	private static void updateWinAgent() {
		try {
			LOGGER.log(Level.INFO,"Download Completed . Going to Update - Restart Action");
			Thread.sleep(5000);
			// After a five second wait, StartServer.bat is copied to StartServerCopy.bat and the
			// copy is run with the update argument; its output is logged until the stream ends.
			Process p = Runtime.getRuntime().exec("cmd /c copy StartServer.bat StartServerCopy.bat & StartServerCopy.bat update");
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				reader.lines().forEach(s -> LOGGER.log(Level.INFO, s));
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Problem in updating the windows agent",ex);
		}
	}
	

	public static void revokeAgentRefreshToken(Long zuId) throws Exception{
		//make a call to accounts
		String revokeURL = "https://"+AgentConstants.getAgentConfig().getProperty("ACCOUNTS_HOSTNAME") + "/oauth/v2/token/revoke?token=" + AgentCryptoUtil.decrypt(AgentConstants.getAgentConfig().getProperty("REFRESHTOKEN_"+zuId)); 
		URLConnection conn = new URL(revokeURL).openConnection();
		((HttpURLConnection) conn).setRequestMethod("POST");
		int status = ((HttpURLConnection) conn).getResponseCode();
		// Any status other than 200, including other 2xx codes, is treated as a failed revoke and
		// thrown.
		if (status != 200) {
			LOGGER.log(Level.SEVERE, "Revoking old token failed. Status : {0}", status);
			throw new Exception("Revoke failed");
		}
	}
}
