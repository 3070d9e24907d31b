/*
 * Runs the agent's first-start setup: reads conf/install.txt under the agent home, decrypts the
 * auth token it carries, and uses the JSON inside to fill serveragent.config with credentials,
 * hosts, ports, proxy and tuning values chosen by grid. It then stores the owner's encrypted
 * credentials in the user config under the owner's ZUID. main runs it as a standalone step after
 * setting a default agent home and a logs folder. handlePostInstallation runs it from inside the
 * agent and calls the agent shutdown when it fails.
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
     * Set once at class initialization, which happens before main's body runs. So the "." default
     * that initialActions puts in agent.home does not feed HOME_PATH; without the property, both
     * resolve against the working directory.
     */
    private static final String HOME_PATH;
    private static final String CONF_PATH;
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

    static {
        HOME_PATH = System.getProperty("agent.home") != null ? System.getProperty("agent.home") : Paths.get("").toAbsolutePath().toString();
        CONF_PATH = HOME_PATH + File.separator + "conf";
    }

    private static void updateConfFileFromInstallTxt() throws Exception {
        {
            LOGGER.log(Level.INFO, "First Time Agent Startup");

            // A missing or unreadable install.txt leads to the else branch, which throws. A
            // present file without AUTHTOKEN writes nothing and raises no error.
            Properties installProperties = AgentUtils.readPropertyFile(CONF_PATH + File.separator + "install.txt");

            if (installProperties != null) {

                //Update token and organization ID
                Properties agentConfig = AgentUtils.readPropertyFile(CONF_PATH + File.separator + "serveragent.config");
                if (installProperties.containsKey(AUTH_TOKEN) && installProperties.get(AUTH_TOKEN) != null) {
                    // Double quotes at the start and end are stripped before decrypting. The
                    // decrypted text must be JSON with token, grid, accountKey, accountId, PRDID,
                    // OWNERZUID and ORGANIZATIONID; getString throws for any that is missing.
                    JSONObject jsonObject = new JSONObject(AgentCryptoUtil.decrypt(AgentUtils.getProperty(installProperties, AUTH_TOKEN, "").replaceAll("^\"|\"$", "")));

                    // requireNonNull throws NullPointerException here if serveragent.config could
                    // not be read. CUSTOMERID holds the encrypted token.
                    Objects.requireNonNull(agentConfig).setProperty(CUSTOMER_ID, AgentCryptoUtil.encrypt(jsonObject.getString("token")));
                    // The token is encrypted again here for the REFRESHTOKEN entry in the user
                    // config.
                    String encryptedToken = AgentCryptoUtil.encrypt(jsonObject.getString("token"));
                    String grid = jsonObject.getString("grid");
                    LOGGER.log(Level.INFO, "Grid to which installation occurs :: {0}", grid);
                    agentConfig.setProperty(PROXY, AgentUtils.getProperty(installProperties, PROXY, "false"));
                    // Proxy values also have surrounding quotes stripped. The port defaults to
                    // "80" and the other proxy fields default to empty.
                    agentConfig.setProperty(PROXY_HOST, AgentUtils.getProperty(installProperties, PROXY_HOST, "").replaceAll("^\"|\"$", ""));
                    agentConfig.setProperty(PROXY_PORT, AgentUtils.getProperty(installProperties, PROXY_PORT, "80").replaceAll("^\"|\"$", ""));
                    agentConfig.setProperty(PROXY_USERNAME, AgentUtils.getProperty(installProperties, PROXY_USERNAME, "").replaceAll("^\"|\"$", ""));
                    agentConfig.setProperty(PROXY_PASSWORD, AgentUtils.getProperty(installProperties, PROXY_PASSWORD, "").replaceAll("^\"|\"$", ""));
                    // For grid CSEZ with a DEVHOST entry, that host is used. Otherwise the host
                    // comes from AnalyticsHost for the grid, and an unknown grid throws
                    // NullPointerException.
                    agentConfig.setProperty(HOST, grid.equalsIgnoreCase("CSEZ") && installProperties.containsKey(DEV_HOST) ? installProperties.getProperty(DEV_HOST) : Objects.requireNonNull(AnalyticsHost.getAnalyticsHost(grid)).getHost());
                    agentConfig.setProperty(CLIENT_ID, AgentCryptoUtil.encrypt(jsonObject.getString("accountKey")));
                    agentConfig.setProperty(CLIENT_SECRET_ID, AgentCryptoUtil.encrypt(jsonObject.getString("accountId")));
                    agentConfig.setProperty(PORT,  (grid.equalsIgnoreCase("CSEZ") ? "8443" : "443"));
                    agentConfig.setProperty(AGENT_UID, AgentUtils.getProperty(installProperties, AGENT_UID, "DCAGENT"));
                    // The grid keeps its given spelling for CSEZ, LOCAL and PRELOCAL, and anything
                    // else becomes PROD. For grid "prelocal": ENVIRONMENT "prelocal", XCLUSTER
                    // "analytics-pre", PORT "443".
                    agentConfig.setProperty(ENVIRONMENT, grid.equalsIgnoreCase("CSEZ") || grid.equalsIgnoreCase("LOCAL") || grid.equalsIgnoreCase("PRELOCAL") ? grid : "PROD");
                    // XCLUSTER comes from install.txt only for CSEZ. PRELOCAL gets "analytics-pre"
                    // and every other grid gets an empty string.
                    agentConfig.setProperty(X_CLUSTER, grid.equalsIgnoreCase("CSEZ") && installProperties.containsKey(X_CLUSTER) ? installProperties.getProperty(X_CLUSTER) : (grid.equalsIgnoreCase("PRELOCAL") ? "analytics-pre" : ""));
                    agentConfig.setProperty(PRD_ID, jsonObject.getString(PRD_ID));
                    // Defaults when install.txt omits them: STATUSUPDATETIME 30000,
                    // CONNECTIONTIMEOUT 30000, BATCHSIZE 25000.
                    agentConfig.setProperty(STATUS_UPDATE_TIME, AgentUtils.getProperty(installProperties, STATUS_UPDATE_TIME, "30000"));
                    agentConfig.setProperty(CONNECTION_TIMEOUT, AgentUtils.getProperty(installProperties, CONNECTION_TIMEOUT, "30000"));
                    agentConfig.setProperty(BATCH_SIZE, AgentUtils.getProperty(installProperties, BATCH_SIZE, "25000"));
                    // Like HOST, an unknown grid makes AccountsHost lookup fail with
                    // NullPointerException.
                    agentConfig.setProperty(ACCOUNTS_HOSTNAME, Objects.requireNonNull(AccountsHost.getAccountsHost(grid)).getHost());
                    agentConfig.setProperty(OWNER_ZUID, jsonObject.getString(OWNER_ZUID));
                    agentConfig.setProperty(ORGANIZATION_ID, jsonObject.getString(ORGANIZATION_ID));
                    AgentUtils.loadPropFile(CONF_PATH + File.separator + "serveragent.config", agentConfig);

                    JSONObject jsonObject1 = AgentUtils.getUserConfig();
                    // The entry is keyed by OWNERZUID, so it replaces any earlier entry for the
                    // same owner. It holds the encrypted account key, account id and the token
                    // encrypted at 403.
                    jsonObject1.put((agentConfig.getProperty(OWNER_ZUID)), new JSONObject()
                            .put(CLIENT_ID, AgentCryptoUtil.encrypt(jsonObject.getString("accountKey")))
                            .put(CLIENT_SECRET_ID, AgentCryptoUtil.encrypt(jsonObject.getString("accountId")))
                            .put("REFRESHTOKEN", encryptedToken));

                    AgentUtils.saveUserConfig(jsonObject1);
                    LOGGER.log(Level.INFO, "User Token config file updated with agent owner detail.");
                }
            } else {
                LOGGER.log(Level.SEVERE, "Install txt file is missing");
                throw new Exception("Install file missing");
            }
        }

    }

    /**
     * Logs the failure and rethrows it unchanged, so each caller decides how to react.
     */
    public static void handle() throws Exception {
        try {
            LOGGER.log(Level.INFO, "Initialize the agent");
            updateConfFileFromInstallTxt();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred in post installation actions", e);
            throw e;
        }
    }

    /**
     * Sets agent.home to "." when it is absent and creates the logs folder. mkdir makes only one
     * level, so the home folder must already exist.
     */
    private static void initialActions() {
        Properties prop = System.getProperties();
        if (!prop.containsKey("agent.home")) {
            prop.put("agent.home", ".");
        }
        System.setProperties(prop);
        File logsDir = new File(System.getProperty("agent.home") + File.separator + "logs");
        if (!logsDir.exists()) {
            logsDir.mkdir();
        }
    }

    /**
     * Failures are not rethrown here; they trigger AgentUtils.shutDownAgentOnError.
     */
    public static void handlePostInstallation(){
        LOGGER.log(Level.INFO, "Handling post installation failure");
        try {
            PostInstallationAction.handle();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Post installation failure handling failed", e);
            AgentUtils.shutDownAgentOnError();
        }
        LOGGER.log(Level.INFO, "Post installation failure handled");
    }

    /**
     * initialActions runs before handle, so the agent.home default and the logs folder are in
     * place before setup starts. Any failure ends main with the exception.
     */
    public static void main(String[] args) throws Exception {
        LOGGER.log(Level.INFO, "Post installation handler started");
        PostInstallationAction.initialActions();
        PostInstallationAction.handle();
        LOGGER.log(Level.INFO, "Post installation handler ended");
    }

}
