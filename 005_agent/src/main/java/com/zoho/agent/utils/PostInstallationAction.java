/*
 * Turns the first-install data in conf/install.txt into the agent's serveragent.config and records
 * the owner's credentials in the user config. updateConfFileFromInstallTxt decrypts the install
 * auth token into a JSON object, takes most settings from that object and the install file, and
 * derives host, port, environment and cluster from its grid value. handle wraps that step with
 * logging and rethrows any failure. main prepares agent.home and the logs directory before calling
 * handle, while handlePostInstallation calls AgentUtils.shutDownAgentOnError when handle fails.
 */
package com.zoho.agent.utils;

import java.io.File;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PostInstallationAction {
    private static final Logger LOGGER = Logger.getLogger(PostInstallationAction.class.getName());
    /**
     * Fixed when the class loads, which happens before main runs initialActions, so the property
     * set there does not change it; with no property set, both this and "." resolve to the working
     * directory.
     */
    private static final String HOME_PATH = System.getProperty("agent.home") != null
            ? System.getProperty("agent.home")
            : Paths.get("").toAbsolutePath().toString();
    private static final String CONF_PATH = HOME_PATH + File.separator + "conf";

    private static final String PRD_ID = "PRDID";
    private static final String AGENT_UID = "AGENTUID";
    private static final String AUTH_TOKEN = "AUTHTOKEN";
    private static final String CUSTOMER_ID = "CUSTOMERID";
    private static final String PROXY = "PROXY";
    private static final String PROXY_HOST = "PROXY_HOST";
    private static final String PROXY_PORT = "PROXY_PORT";
    private static final String PROXY_USERNAME = "PROXY_USERNAME";
    private static final String PROXY_PASSWORD = "PROXY_PASSWORD";
    private static final String HOST = "HOST";
    private static final String PORT = "PORT";
    private static final String ACCOUNTS_HOSTNAME = "ACCOUNTS_HOSTNAME";
    private static final String CLIENT_ID = "ACCOUNTKEY";
    private static final String CLIENT_SECRET_ID = "ACCOUNTID";
    private static final String CONNECTION_TIMEOUT = "CONNECTIONTIMEOUT";
    private static final String BATCH_SIZE = "BATCHSIZE";
    private static final String ENVIRONMENT = "ENVIRONMENT";
    private static final String X_CLUSTER = "XCLUSTER";
    private static final String DEV_HOST = "DEVHOST";
    private static final String STATUS_UPDATE_TIME = "STATUSUPDATETIME";
    private static final String OWNER_ZUID = "OWNERZUID";
    private static final String ORGANIZATION_ID = "ORGANIZATIONID";

    private static void updateConfFileFromInstallTxt() throws Exception {
        LOGGER.log(Level.INFO, "First Time Agent Startup");
        Properties installProperties = AgentUtils.readPropertyFile(CONF_PATH + File.separator + "install.txt");
        // A null result stops the method with an exception, but install data without AUTHTOKEN
        // falls past the inner check, so nothing is written and the method returns normally.
        if (installProperties != null) {
            Properties properties = AgentUtils.readPropertyFile(CONF_PATH + File.separator + "serveragent.config");
            if (installProperties.containsKey(AUTH_TOKEN) && installProperties.get(AUTH_TOKEN) != null) {
                // Strips at most one leading and one trailing double quote before decrypting; the
                // decrypted text must be JSON with token, grid, accountKey, accountId, PRDID,
                // OWNERZUID and ORGANIZATIONID, or a getString call below throws.
                JSONObject jsonObject = new JSONObject(AgentCryptoUtil.decrypt(AgentUtils.getProperty(installProperties, AUTH_TOKEN, "").replaceAll("^\"|\"$", "")));
                // CUSTOMERID stores the encrypted token, the same value later saved as
                // REFRESHTOKEN; this call throws NullPointerException if serveragent.config could
                // not be read.
                Objects.requireNonNull(properties).setProperty(CUSTOMER_ID, AgentCryptoUtil.encrypt(jsonObject.getString("token")));
                String encryptedToken = AgentCryptoUtil.encrypt(jsonObject.getString("token"));
                String grid = jsonObject.getString("grid");
                LOGGER.log(Level.INFO,"Grid to which installation occurs :: {0}", grid);
                properties.setProperty(PROXY, AgentUtils.getProperty(installProperties, PROXY, "false"));
                properties.setProperty(PROXY_HOST, AgentUtils.getProperty(installProperties, PROXY_HOST, "").replaceAll("^\"|\"$", ""));
                properties.setProperty(PROXY_PORT, AgentUtils.getProperty(installProperties, PROXY_PORT, "80").replaceAll("^\"|\"$", ""));
                properties.setProperty(PROXY_USERNAME, AgentUtils.getProperty(installProperties, PROXY_USERNAME, "").replaceAll("^\"|\"$", ""));
                properties.setProperty(PROXY_PASSWORD, AgentUtils.getProperty(installProperties, PROXY_PASSWORD, "").replaceAll("^\"|\"$", ""));
                // For grid CSEZ with DEVHOST present, that value is used; otherwise the host comes
                // from the grid lookup, and an unknown grid throws NullPointerException here.
                properties.setProperty(HOST, grid.equalsIgnoreCase("CSEZ") && installProperties.containsKey(DEV_HOST) ? installProperties.getProperty(DEV_HOST) : Objects.requireNonNull(AnalyticsHost.getAnalyticsHost(grid)).getHost());
                properties.setProperty(CLIENT_ID, AgentCryptoUtil.encrypt(jsonObject.getString("accountKey")));
                properties.setProperty(CLIENT_SECRET_ID, AgentCryptoUtil.encrypt(jsonObject.getString("accountId")));
                properties.setProperty(PORT, grid.equalsIgnoreCase("CSEZ") ? "8443" : "443");
                properties.setProperty(AGENT_UID, AgentUtils.getProperty(installProperties, AGENT_UID, "DCAGENT"));
                // Only CSEZ and LOCAL keep their own name; grid "US" gives PROD with port 443 and
                // an empty XCLUSTER, while PRELOCAL gives PROD with XCLUSTER "analytics-pre".
                properties.setProperty(ENVIRONMENT, grid.equalsIgnoreCase("CSEZ") || grid.equalsIgnoreCase("LOCAL") ? grid : "PROD");
                properties.setProperty(X_CLUSTER, grid.equalsIgnoreCase("CSEZ") && installProperties.containsKey(X_CLUSTER) ? installProperties.getProperty(X_CLUSTER) : grid.equalsIgnoreCase("PRELOCAL") ? "analytics-pre" : "");
                properties.setProperty(PRD_ID, jsonObject.getString(PRD_ID));
                properties.setProperty(STATUS_UPDATE_TIME, AgentUtils.getProperty(installProperties, STATUS_UPDATE_TIME, "30000"));
                properties.setProperty(CONNECTION_TIMEOUT, AgentUtils.getProperty(installProperties, CONNECTION_TIMEOUT, "30000"));
                properties.setProperty(BATCH_SIZE, AgentUtils.getProperty(installProperties, BATCH_SIZE, "25000"));
                properties.setProperty(ACCOUNTS_HOSTNAME, Objects.requireNonNull(AccountsHost.getAccountsHost(grid)).getHost());
                properties.setProperty(OWNER_ZUID, jsonObject.getString(OWNER_ZUID));
                properties.setProperty(ORGANIZATION_ID, jsonObject.getString(ORGANIZATION_ID));
                // The server config is saved before the user config, so a failure in the user
                // config steps leaves the new server config already on disk.
                AgentUtils.loadPropFile(CONF_PATH + File.separator + "serveragent.config", properties);
                JSONObject userConfig = AgentUtils.getUserConfig();
                // The entry is keyed by owner ZUID, so a later install for the same owner replaces
                // that owner's stored keys.
                userConfig.put(properties.getProperty(OWNER_ZUID), new JSONObject().put(CLIENT_ID, AgentCryptoUtil.encrypt(jsonObject.getString("accountKey")))
                                                            .put(CLIENT_SECRET_ID, AgentCryptoUtil.encrypt(jsonObject.getString("accountId")))
                                                            .put("REFRESHTOKEN", encryptedToken));
                AgentUtils.saveUserConfig(userConfig);
                LOGGER.log(Level.INFO, "User Token config file updated with agent owner detail.");
            }
        } else {
            LOGGER.log(Level.SEVERE, "Install txt file is missing");
            throw new Exception("Install file missing");
        }
    }

    public static void handle() throws Exception {
        try {
            LOGGER.log(Level.INFO, "Initialize the agent");
            updateConfFileFromInstallTxt();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred in post installation actions", e);
            // Rethrown so main exits with the error and handlePostInstallation can shut the agent
            // down.
            throw e;
        }
    }

    private static void initialActions() {
        Properties prop = System.getProperties();
        if (!prop.containsKey("agent.home")) {
            // Sets "." only when no home was given, so the logs directory is created relative to
            // the working directory.
            prop.put("agent.home", ".");
        }
        System.setProperties(prop);
        File logsDir = new File(System.getProperty("agent.home") + File.separator + "logs");
        if (!logsDir.exists()) {
            logsDir.mkdir();
        }
    }

    /**
     * Unlike main, this swallows the failure after asking AgentUtils to shut the agent down, so
     * callers get no exception.
     */
    public static void handlePostInstallation() {
        LOGGER.log(Level.INFO,"Handling post installation failure");
        try {
            PostInstallationAction.handle();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Post installation failure handling failed",e);
            AgentUtils.shutDownAgentOnError();
        }
        LOGGER.log(Level.INFO, "Post installation failure handled");
    }

    public static void main(String[] args) throws Exception {
        LOGGER.log(Level.INFO,"Post installation handler started");
        initialActions();
        handle();
        LOGGER.log(Level.INFO,"Post installation handler ended");
    }
}
