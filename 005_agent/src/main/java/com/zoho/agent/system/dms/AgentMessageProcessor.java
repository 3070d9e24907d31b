/*
 * Turns one request message into agent actions. The constructor pulls the first entry of the
 * message's "RequestList" JSON and its REQUEST_TYPE, and run() hands both to handleMessage, which
 * dispatches on that type. The branches run tasks, fetch proxied messages, send replies through
 * TaskDataSender, change the agent server conf file and restart, update user credentials and
 * ownership, or shut the agent down. The constructor must finish before run(), because every
 * branch reads the fields it fills; handleMessage can then assign task, and the LOCAL reply path
 * reads it.
 */
package com.zoho.agent.system.dms;

import com.zoho.agent.framework.AgentNormTaskExecutor;
import com.zoho.agent.framework.AgentTaskExecutor;
import com.zoho.agent.framework.ZAClient;
import com.zoho.agent.framework.communication.DataSenderConstants;
import com.zoho.agent.framework.factory.AgentTaskFactory;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.SuccessTaskResponse;
import com.zoho.agent.framework.task.intrface.AgentTask;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.agent.system.task.AgentProxyMsgFetcher;
import com.zoho.agent.system.task.LogFileUploader;
import com.zoho.agent.system.task.TaskDataSender;
import com.zoho.agent.system.updater.AgentPatchUpdater;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentUtils;
import com.zoho.agent.utils.ServerTask;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentMessageProcessor implements Runnable, DataSenderConstants {

    private static final Logger LOGGER = Logger.getLogger(AgentMessageProcessor.class.getName());

    /**
     * Task built for the current request; in the ZRAGENTTASK branch its server host picks the
     * reply target when ENVIRONMENT is LOCAL.
     */
    AgentTask task = null;
    /**
     * REQUEST_TYPE of the first request entry; stays null if the constructor failed to parse the
     * message.
     */
    private String requestCmd = null;
    /**
     * First entry of "RequestList"; most branches read a nested JSON string from its "MSG" key,
     * and the two MODIFY branches read their value from a top-level key.
     */
    private JSONObject keyValueMsg = null;

    /**
     * Reads only index 0 of RequestList, so any further entries are ignored. A missing "content"
     * key or malformed JSON is logged and not rethrown, which leaves both fields null.
     */
    public AgentMessageProcessor(Hashtable<?, ?> message) {
        try {
            String content = message.get("content").toString();
            JSONArray jsonArr = new JSONObject(content).getJSONArray("RequestList");
            keyValueMsg = jsonArr.getJSONObject(0);
            requestCmd = keyValueMsg.getString("REQUEST_TYPE");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error occurred while processing the message", ex);
        }
    }

    /**
     * Writes the value as the agent.threadpoolsize property in ADD_PROPERTY mode, then asks for an
     * agent restart. Failures in either step are logged here and never reach the caller.
     */
    public static void modifyThreadPoolSize(Object poolSize) {
        try {
            //Updating the agent server conf file
            LOGGER.log(Level.INFO, "Received Command to Increase Thread Pool Size");
            AgentUtils.modifyPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE, "agent.threadpoolsize", String.valueOf(poolSize), "ADD_PROPERTY");
            LOGGER.log(Level.INFO, "Thread Pool Size modified and set to :: {0}", poolSize);
            AgentUtils.restartAgent(false);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error occurred while processing the MODIFY_THREADPOOL task", ex);
        }
    }

    /**
     * Same write-then-restart sequence as modifyThreadPoolSize, but for the STATUSUPDATETIME
     * property.
     */
    public static void modifyUpdateStatusTime(Object statusUpdateTime) {
        try {
            //Updating the agent server conf file
            LOGGER.log(Level.INFO, "Received Command to Change Status Update Time");
            AgentUtils.modifyPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE, "STATUSUPDATETIME", String.valueOf(statusUpdateTime), "ADD_PROPERTY");
            LOGGER.log(Level.INFO, "Status Update Time modified and set to :: {0}", statusUpdateTime);
            AgentUtils.restartAgent(false);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error occurred while processing the MODIFY_STATUS_UPDATE_TIME task", ex);
        }
    }

    @Override
    public void run() {
        // Catches anything that escapes a branch, including unchecked exceptions from the branches
        // that only catch JSONException and from the unguarded RESTART and DISABLE_AGENT_SERVICE
        // calls, so it is logged instead of reaching the executing thread.
        try {
            handleMessage();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while processing the message", e);
        }
    }

    /**
     * Checks requestCmd against each ServerTask name in turn and runs the first match; an
     * unmatched type does nothing. Every branch works synchronously on the calling thread,
     * including each TaskDataSender, since run() is called directly.
     */
    public void handleMessage() {
        // A reply is sent only when executeTask returns a non-null response without throwing; if
        // deserialization or execution fails, nothing is sent.
        if (ServerTask.ZRAGENTTASK.name().equals(requestCmd)) {
            AgentTaskResponse response = null;
            try {
                AgentTaskMessage taskMsg = AgentTaskMessage.deserializeTaskMessage(keyValueMsg.get("MSG").toString());
                task = AgentTaskFactory.getAgentTask(taskMsg);
                LOGGER.log(Level.INFO, task.toString());
                response = task.executeTask();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error occurred while processing the task", e);
            }
            if (response != null) {
                // With ENVIRONMENT equal to "LOCAL" the reply goes to the host the task names; any
                // other value uses the sender's default constructor.
                TaskDataSender msgTransfer = AgentConstants.getAgentConfig().get("ENVIRONMENT").equals("LOCAL") ? new TaskDataSender(response, task.getServerHost()) : new TaskDataSender(response);
                msgTransfer.run();
            }
        } else if (ServerTask.ZRAGENTNORMTASK.name().equals(requestCmd) || ServerTask.ZRAGENTEXCELFILETASK.name().equals(requestCmd)) {
            try {
                AgentTaskMessage taskMsg = AgentTaskMessage.deserializeTaskMessage(keyValueMsg.get("MSG").toString());
                AgentNormTaskExecutor.executeTask(AgentTaskFactory.getAgentTask(taskMsg), ServerTask.ZRAGENTEXCELFILETASK.name().equals(requestCmd));
            } catch (JSONException ex) {
                LOGGER.log(Level.SEVERE, "Error occurred executing norm task : {0}", ex.getMessage());
            }
        } else if (ServerTask.GET_PROXY_MESSAGE.name().equals(requestCmd)) {
            try {
                AgentTaskMessage taskMsg = AgentTaskMessage.deserializeTaskMessage(keyValueMsg.get("MSG").toString());
                task = AgentTaskFactory.getAgentTask(taskMsg);
                // MSGID is read by parsing the MSG string a second time. The fetcher runs inline,
                // and its isException flag gates whether the fetched message is handed to
                // AgentTaskExecutor.
                AgentProxyMsgFetcher msgFetcher = new AgentProxyMsgFetcher(new JSONObject(keyValueMsg.getString("MSG")).getString("MSGID"));
                msgFetcher.run();
                if (!msgFetcher.isException) {
                    AgentTaskExecutor.executeTask(msgFetcher.getMsg());
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Error occurred while fetching msg : {0}", ex.getMessage());
            }
        } else if (ServerTask.TESTWMS.name().equals(requestCmd)) {
            try {
                AgentTaskMessage taskMsg = AgentTaskMessage.deserializeTaskMessage(keyValueMsg.get("MSG").toString());
                task = AgentTaskFactory.getAgentTask(taskMsg);
                SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(task);
                successTaskResponse.setResponse(new JSONObject("{TESTWMS:SUCCESS}"));
                TaskDataSender msgTransfer = new TaskDataSender(successTaskResponse);
                msgTransfer.run();
            } catch (JSONException e) {
                LOGGER.log(Level.SEVERE, "Error occurred while processing the TEST_WMS task", e);
            }
        } else if (requestCmd.equals(ServerTask.CHECK_ACTIVE_TASKS.name())) {
            try {
                AgentTaskMessage taskMsg = AgentTaskMessage.deserializeTaskMessage(keyValueMsg.get("MSG").toString());
                task = AgentTaskFactory.getAgentTask(taskMsg);
                // The task id comes from the "ID" field of MSG. checkTaskStatus returns an enum
                // whose name() is sent back under TASK_STATUS.
                String taskId = new JSONObject(keyValueMsg.getString("MSG")).getString("ID");
                SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(task);
                // The one-key object is serialized and parsed again into a new JSONObject before
                // it is set as the response.
                successTaskResponse.setResponse(new JSONObject(new JSONObject().put("TASK_STATUS", AgentTask.checkTaskStatus(taskId).name()).toString()));
                TaskDataSender msgTransfer = new TaskDataSender(successTaskResponse);
                msgTransfer.run();
            } catch (JSONException e) {
                LOGGER.log(Level.SEVERE, "Error occurred while checking the active agent tasks", e);
            }
        } else if (requestCmd.equals(ServerTask.DOWNLOAD_LOGS.name())) {
            try {
                // LOGFETCHTYPE from MSG is passed to LogFileUploader, which runs on this thread.
                new LogFileUploader(new JSONObject(keyValueMsg.getString("MSG")).getString("LOGFETCHTYPE")).run();
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Error occurred while processing the DOWNLOAD_LOGS task", ex);
            }
        } else if (requestCmd.equals(ServerTask.INITIATE_AGENT_UPGRADE.name()) || requestCmd.equals(ServerTask.INITIATE_MANDATORY_AGENT_UPGRADE.name())||requestCmd.equals(ServerTask.DRIVERS_DOWNLOAD_FOR_AGENT.name())) {
            try {
                // MSG is handed over as an unparsed string.
                AgentPatchUpdater.updateAgent(requestCmd, keyValueMsg.getString("MSG"));
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Error occurred while processing the {0} task :: {1}", new Object[]{requestCmd, ex});
            }
        } else if (ServerTask.MODIFY_THREADPOOL.name().equals(requestCmd)) {
            try {
                // THREAD_SIZE must be a JSON string holding an integer. A JSON number fails the
                // cast with ClassCastException and "abc" fails parseInt; both are logged. Parsing
                // normalizes the text: "08" is stored as "8".
                modifyThreadPoolSize(Integer.parseInt((String) keyValueMsg.get("THREAD_SIZE")));
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Error occurred while processing the MODIFY_THREADPOOL task", ex);
            }
        } else if (ServerTask.MODIFY_STATUS_UPDATE_TIME.name().equals(requestCmd)) {
            try {
                // Same parsing rules as THREAD_SIZE: "0300" is written to the conf file as "300".
                modifyUpdateStatusTime(Integer.parseInt((String) keyValueMsg.get("STATUS_TIME")));
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Error occurred while processing the MODIFY_STATUS_UPDATE_TIME task", ex);
            }
        } else if (ServerTask.GET_AGENT_PROPERTIES.name().equals(requestCmd)) {
            try {
                AgentTaskMessage taskMsg = AgentTaskMessage.deserializeTaskMessage(keyValueMsg.get("MSG").toString());
                task = AgentTaskFactory.getAgentTask(taskMsg);
                SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(task);
                Map<String, String> paramValue = new HashMap<String, String>();
                Properties prop = AgentUtils.readPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE);
                // requireNonNull turns a null from readPropertyFile into an exception, which the
                // catch below logs. String.valueOf keeps non-string keys or values from failing
                // the copy.
                Objects.requireNonNull(prop).entrySet().forEach(objectObjectEntry -> paramValue.put(String.valueOf(objectObjectEntry.getKey()), String.valueOf(objectObjectEntry.getValue())));
                JSONObject response = new JSONObject(paramValue);
                // Removal runs on the built JSON, so listed keys never reach the reply even when
                // present in the file.
                AgentConstants.getAgentConfigProps().forEach(value -> response.remove(value));
                successTaskResponse.setResponse(response);
                TaskDataSender msgTransfer = new TaskDataSender(successTaskResponse);
                msgTransfer.run();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error occurred while processing the GET_AGENT_PROPERTIES task", e);
            }
        } else if (ServerTask.ADD_UPDATE_PROPERTY.name().equals(requestCmd)) {
            try {
                JSONObject jsonValue = new JSONObject(keyValueMsg.getString("MSG"));
                if (AgentUtils.modifyPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE, jsonValue.getString("PROPERTYKEY"), jsonValue.getString("PROPERTYVALUE"), "ADD_PROPERTY")) {
                     AgentUtils.restartAgent(false);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Error occurred while processing the ADD_UPDATE_PROPERTY task", ex);
            }
        } else if (ServerTask.DELETE_AGENT_PROPERTY.name().equals(requestCmd)) {
            try {
                // The key to delete is read from a MSG field named DELETE_AGENT_PROPERTY, and the
                // value is null in DELETE_PROPERTY mode. As above, a restart follows only a true
                // result.
                if(AgentUtils.modifyPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE, new JSONObject(keyValueMsg.getString("MSG")).getString(ServerTask.DELETE_AGENT_PROPERTY.name()), null,"DELETE_PROPERTY")) 
                     AgentUtils.restartAgent(false);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Error occurred while processing the DELETE_AGENT_PROPERTY task", ex);
            }
        } else if (ServerTask.UPDATE_USER_TOKEN.name().equals(requestCmd)) {
            try {
                String jsonValueObject = keyValueMsg.getString("MSG");
                JSONObject jsonValue = new JSONObject(jsonValueObject);
                AgentTaskMessage taskMsg = AgentTaskMessage.deserializeTaskMessage(jsonValueObject);
                task = AgentTaskFactory.getAgentTask(taskMsg);
                String userZuid = jsonValue.getString("ZUID");
                Boolean isAgentOwner = jsonValue.getBoolean("IS_AGENT_OWNER");
                // Computed before any config change. With OWNERZUID "100", ZUID "200" and
                // IS_AGENT_OWNER true, this is true; with ZUID "100", or IS_AGENT_OWNER false, it
                // is false.
                Boolean ownershipChanged = isAgentOwner && !AgentConstants.getAgentConfig().getProperty("OWNERZUID").equals(userZuid);                
                JSONObject userConfig = AgentUtils.getUserConfig();
                String encryptedRefreshToken;
                // Two payload shapes: USER_TOKEN alone, or a full set of CLIENT_ID, CLIENT_SECRET
                // and REFRESH_TOKEN.
                if(jsonValue.has("USER_TOKEN")) {
                    encryptedRefreshToken = jsonValue.getString("USER_TOKEN");
                    // put replaces the user's whole entry, so the saved entry keeps only
                    // REFRESHTOKEN. In memory, only REFRESHTOKEN_<zuid> changes.
                    userConfig.put(userZuid, new JSONObject().put("REFRESHTOKEN", encryptedRefreshToken));
                    AgentConstants.getAgentConfig().setProperty("REFRESHTOKEN_" + userZuid, encryptedRefreshToken);
                }
                else {
                    String encryptedClientId = jsonValue.getString("CLIENT_ID"), encryptedClientSecret = jsonValue.getString("CLIENT_SECRET");
                    encryptedRefreshToken = jsonValue.getString("REFRESH_TOKEN");
                    // This comparison has to run before ACCOUNTKEY_<zuid> is overwritten below;
                    // the old token is revoked only when the incoming client id matches the stored
                    // one.
                    if(encryptedClientId.equals(AgentConstants.getAgentConfig().getProperty("ACCOUNTKEY_"+userZuid))) {
                        LOGGER.log(Level.INFO, "Revoking old token for the user :: {0}", userZuid);
                        AgentUtils.revokeAgentRefreshToken(Long.parseLong(userZuid));
                    }
                    userConfig.put(userZuid, new JSONObject().put("ACCOUNTKEY", encryptedClientId).put("ACCOUNTID", encryptedClientSecret).put("REFRESHTOKEN", encryptedRefreshToken));
                    AgentConstants.getAgentConfig().setProperty("ACCOUNTKEY_" + userZuid, encryptedClientId);
                    AgentConstants.getAgentConfig().setProperty("ACCOUNTID_" + userZuid, encryptedClientSecret);
                    AgentConstants.getAgentConfig().setProperty("REFRESHTOKEN_" + userZuid, encryptedRefreshToken);
                    // Runs after the new credentials are in the agent config. parseLong throws for
                    // a non-numeric ZUID, and the catch logs it with nothing saved to disk.
                    ZAClient.removeInstance(Long.parseLong(userZuid));
                }
                if(ownershipChanged) {
                    LOGGER.log(Level.INFO, "Ownership change during UPDATE_USER_TOKEN action");
                    // The old owner's entry is removed while OWNERZUID still holds the old id.
                    // After that, the in-memory value and the conf file are both set to the new
                    // user.
                    userConfig.remove(AgentConstants.getAgentConfig().getProperty("OWNERZUID"));
                    AgentConstants.getAgentConfig().setProperty("OWNERZUID", userZuid);
                    Properties props = AgentUtils.readPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE);
                    Objects.requireNonNull(props).setProperty("OWNERZUID", userZuid);
                    AgentUtils.loadPropFile(AgentConstants.AGENT_SERVER_CONF_FILE, props);
                }
                // The user config is saved once, after every change above, so a failure earlier in
                // the block leaves the saved file unchanged.
                AgentUtils.saveUserConfig(userConfig);
                SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(task);
                // The reply echoes the stored refresh token along with the success flag.
                successTaskResponse.setResponse(new JSONObject("{UPDATE_USER_TOKEN:SUCCESS}").put("REFRESHTOKEN", encryptedRefreshToken));
                TaskDataSender msgTransfer = new TaskDataSender(successTaskResponse);
                msgTransfer.run();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error occurred while processing the UPDATE_USER_TOKEN task", e);
            }
        } else if (ServerTask.UPDATE_AGENT_OWNER.name().equals(requestCmd)) {
            try {
                JSONObject jsonValue = new JSONObject(keyValueMsg.getString("MSG"));
                Properties props = AgentUtils.readPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE);
                LOGGER.log(Level.INFO, "Ownership change call received");
                JSONObject userConfig = AgentUtils.getUserConfig();
                userConfig.remove(AgentConstants.getAgentConfig().getProperty("OWNERZUID"));
                AgentUtils.saveUserConfig(userConfig);
                Objects.requireNonNull(props).setProperty("OWNERZUID",jsonValue.getString("ZUID"));
                AgentUtils.loadPropFile(AgentConstants.AGENT_SERVER_CONF_FILE, props);
                 AgentUtils.restartAgent(false);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Error occurred while updating the UPDATE_AGENT_OWNER task", ex);
            }
        } else if (ServerTask.UPDATE_AGENT_ORGID.name().equals(requestCmd)) {
            try {
                String jsonValueObject = keyValueMsg.getString("MSG");
                JSONObject jsonValue = new JSONObject(jsonValueObject);
                AgentTaskMessage taskMsg = AgentTaskMessage.deserializeTaskMessage(jsonValueObject);
                task = AgentTaskFactory.getAgentTask(taskMsg);
                String ownerZuId = jsonValue.getString("ZUID");
                String agentOrgId = jsonValue.getString("ZSOID");
                JSONObject userConfig = AgentUtils.getUserConfig();
                Properties props = AgentUtils.readPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE);
                // The conf file's CUSTOMERID value becomes the new owner's REFRESHTOKEN entry; any
                // previous owner's entry is left in place.
                String encryptedRefreshToken = Objects.requireNonNull(props).getProperty("CUSTOMERID");
                userConfig.put(ownerZuId, new JSONObject().put("REFRESHTOKEN", encryptedRefreshToken));
                AgentUtils.saveUserConfig(userConfig);
                // Both properties are written to the conf file in one loadPropFile call before the
                // restart.
                Objects.requireNonNull(props).setProperty("OWNERZUID", ownerZuId);
                Objects.requireNonNull(props).setProperty("ORGANIZATIONID", agentOrgId);
                AgentUtils.loadPropFile(AgentConstants.AGENT_SERVER_CONF_FILE, props);
                AgentUtils.restartAgent(false);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error occurred while processing the UPDATE_AGENT_ORGID task", e);
            }
        } else if (ServerTask.RESTART.name().equals(requestCmd)){
             // No local try here, so a failure is logged by run().
             AgentUtils.restartAgent(false);
        } else if (ServerTask.DISABLE_AGENT_SERVICE.name().equals(requestCmd)) {
            // Also unguarded; any exception propagates to run().
            AgentUtils.shutDownAgent();
        }
    }
}
