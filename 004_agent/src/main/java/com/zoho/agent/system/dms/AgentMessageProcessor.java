/*
 * Runs one server-sent agent request on a worker thread. The constructor reads the first
 * RequestList entry and turns its MSG into a task message. Unless the live-connect skip applies,
 * it also either notes a retry or inserts a task record through DuckDBAPI. run() opens a
 * TaskContext that names the thread after the task, and handleMessage() records the start and
 * switches on REQUEST_TYPE to one handler. Handlers run tasks, send replies through
 * TaskDataSender, or edit agent config and restart or shut down the agent. They set three shared
 * flags, isException, skipMetaEntry and invokedChildThread, which TaskContext.close() reads to
 * mark the record failed or completed, or to leave it as is.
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
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.system.duckdb.DuckDBAPI;
import com.zoho.agent.system.task.AgentMetaQueryReader;
import com.zoho.agent.system.task.AgentProxyMsgFetcher;
import com.zoho.agent.system.task.LogFileUploader;
import com.zoho.agent.system.task.TaskDataSender;
import com.zoho.agent.system.updater.AgentPatchUpdater;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentUtils;
import com.zoho.agent.utils.ServerTask;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance handles one request, and its flags are never reset, so a second call to run() would
 * start from the first run's outcome.
 */
public class AgentMessageProcessor implements Runnable, DataSenderConstants {

    private static final Logger LOGGER = Logger.getLogger(AgentMessageProcessor.class.getName());
    /**
     * Static, so it keeps one value per thread across all instances; code called from a handler
     * can read it through getCurrentTaskName().
     */
    private static final ThreadLocal<String> CURRENT_TASK_THREAD_LOCAL = new ThreadLocal<>();
    /**
     * The six final fields are set once at the end of the constructor. Any of them stays null, and
     * isRetryTask stays false, if parsing failed or RequestList was empty before that field was
     * reached.
     */
    private final AgentTask task;
    private final String requestCmd;
    private final JSONObject keyValueMsg;
    private final AgentTaskMessage taskMsg;
    private final String taskId;
    private final boolean isRetryTask;
    /**
     * TaskContext.close() reads this flag to choose the failed branch; it is set by
     * handleAgentTask and by run() when handleMessage throws.
     */
    private boolean isException = false;
    /**
     * When true, no started, completed or failed status is written through DuckDBAPI for this
     * task. The constructor sets it for live-connect tasks, and the handlers set it once the retry
     * limit is hit.
     */
    private boolean skipMetaEntry = false;
    /**
     * Set only after a norm task has been handed to AgentNormTaskExecutor; close() then writes no
     * status and keeps the thread-local value.
     */
    private boolean invokedChildThread = false;

    public AgentMessageProcessor(Hashtable<?, ?> message) {
        AgentTask tempTask = null;
        String tempTaskId = null;
        boolean tempIsRetry = false;
        JSONObject tempKeyValueMsg = null;
        String tempRequestCmd = null;
        AgentTaskMessage tempTaskMsg = null;
        try {
            // A missing "content" key becomes the text "null", which JSONObject rejects, so
            // control lands in the catch below.
            String content = String.valueOf(message.get("content"));
            JSONObject json = new JSONObject(content);
            JSONArray jsonArr = json.optJSONArray("RequestList");
            if (jsonArr != null && jsonArr.length() > 0) {
                // Only the first request is used; any later entries in RequestList are ignored.
                tempKeyValueMsg = jsonArr.optJSONObject(0);
                tempRequestCmd = tempKeyValueMsg.optString("REQUEST_TYPE", "");
                tempTaskMsg = AgentTaskMessage.deserializeTaskMessage(String.valueOf(tempKeyValueMsg.opt("MSG")));
                String className = fetchTaskName(tempTaskMsg);
                // This flag is assigned directly because it is not final. Example: task type
                // "a.b.X" yields "X", and the task is skipped only if "X" is in LIVE_CONNECT_TASKS
                // and the config flag is "true" or absent, since the default is "true".
                this.skipMetaEntry = className != null &&
                        AgentConstants.LIVE_CONNECT_TASKS.contains(className) &&
                        Boolean.parseBoolean(AgentConfigCache.getConfigProperty("SKIP_META_ENTRY_FOR_LIVE_CONNECT", "true"));
                tempTask = AgentTaskFactory.getAgentTask(tempTaskMsg);
                tempTaskId = tempTask.getTaskId();
                // isRetryTask decides here and again in updateTaskStartedInfo which path is taken;
                // only a task that is not a retry gets a fresh record inserted.
                if (!this.skipMetaEntry) {
                    tempIsRetry = DuckDBAPI.isRetryTask(tempTaskId);
                    if(!tempIsRetry) {
                        DuckDBAPI.insertTaskDetailsRecord(tempTaskId);
                    }
                }
            } else {
                LOGGER.log(Level.WARNING, "RequestList is empty or null in JSON message");
            }
        } catch (Exception ex) {
            // The failure is only logged, and the fields keep what was reached. For example, if
            // AgentTaskFactory throws, task and taskId stay null while requestCmd and taskMsg are
            // already set.
            LOGGER.log(Level.SEVERE, "Error occurred while processing the message", ex);
        }
        // Assign final fields from where it was fetched
        this.task = tempTask;
        this.taskId = tempTaskId;
        this.isRetryTask = tempIsRetry;
        this.keyValueMsg = tempKeyValueMsg;
        this.requestCmd = tempRequestCmd;
        this.taskMsg = tempTaskMsg;
    }

    /**
     * Returns null on a thread that has not entered run(), or after close() cleared the value;
     * after a norm-task hand-off the value is kept.
     */
    public static String getCurrentTaskName() {
        return CURRENT_TASK_THREAD_LOCAL.get();
    }

    /**
     * Task id 42 gives "T_42" for both the thread-local and the thread's own name. The name is
     * never restored, so a pooled thread keeps it until the next task renames it.
     */
    private void setCurrentTaskName() {
        if (taskId != null) {
            CURRENT_TASK_THREAD_LOCAL.set("T_" + taskId);
            Thread.currentThread().setName("T_" + taskId);
        } else {
            LOGGER.log(Level.WARNING, "Task ID is null, unable to set thread name");
        }
    }

    /**
     * Removes only the thread-local value; the thread name set above stays.
     */
    private void clearCurrentTaskName() {
        CURRENT_TASK_THREAD_LOCAL.remove();
    }

    @Override
    public void run() {
        // TaskContext names the thread when it is created, and its close() settles the task status
        // however handleMessage exits.
        try (TaskContext ignored = new TaskContext()) {
            try {
                handleMessage();
            } catch (Exception e) {
                // Flag the failure before the context is closed
                isException = true;
                throw e;
            }
        } catch (Exception e) {
            // When handleMessage threw, this runs after close() has already written the failed
            // status. It also catches exceptions thrown by close() itself, and in that case
            // setting the flag no longer affects status.
            LOGGER.log(Level.SEVERE, "Error occurred while processing the message for the taskId :: " + taskId + ". ", e);
            isException = true;
        }
    }

    /**
     * Runs before dispatch. A retry records its restart without a type, a first run records
     * taskType, and nothing is written when skipMetaEntry is set.
     */
    private void updateTaskStartedInfo(String taskType){
        if(!this.skipMetaEntry) {
            if(this.isRetryTask) {
                DuckDBAPI.updateTaskRetryStartedInfo(taskId);
            } else {
                DuckDBAPI.updateTaskStartedInfo(taskId, taskType);
            }
        }
    }

    /**
     * Returns the last dot-separated segment: "com.x.FooTask" gives "FooTask", a type without dots
     * comes back whole, and a null type gives "" rather than null.
     */
    private String fetchTaskName(AgentTaskMessage taskMsg) {
        String className = taskMsg.getTaskType();
        if (className != null) {
            String[] value = className.split("\\.");
            return value[value.length - 1];
        }
        return "";
    }

    private void handleAgentTask() {
        AgentTaskResponse response = null;
        try {
            // Retry limit: a stored count of 2 marks the task exceeded and returns without
            // executing it, while a count of 1 runs it. Setting skipMetaEntry stops close() from
            // overwriting the exceeded status with completed.
            if (isRetryTask && DuckDBAPI.fetchRetryCountForTask(taskId) > 1) {
                DuckDBAPI.updateTaskRetryExceededStatus(taskId);
                skipMetaEntry = true;
                return;
            }
            LOGGER.log(Level.INFO, task.toString());
            // An exception here sets isException and leaves response null, so nothing is sent and
            // close() marks the task failed.
            response = task.executeTask();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while processing the task", e);
            isException = true;
        }
        if (response != null) {
            String environment = AgentConfigCache.getConfigProperty("ENVIRONMENT");
            TaskDataSender msgTransfer;
            // Only LOCAL and PRELOCAL send the reply to the task's own server host; every other
            // environment uses the one-argument TaskDataSender.
            if (environment.equals("LOCAL") || environment.equals("PRELOCAL")) {
                msgTransfer = new TaskDataSender(response, task.getServerHost());
            }else  {
                msgTransfer = new TaskDataSender(response);
            }
            // run() is called directly, so the reply is sent on this thread before close() records
            // completion.
            msgTransfer.run();
        }
    }

    private void handleAgentNormTask() {
        try {
            if (isRetryTask && DuckDBAPI.fetchRetryCountForTask(taskId) > 1) {
                DuckDBAPI.updateTaskRetryExceededStatus(taskId);
                skipMetaEntry = true;
                return;
            }
            // The Excel flag comes from requestCmd, which lets one handler serve both
            // ZRAGENTNORMTASK and ZRAGENTEXCELFILETASK.
            boolean isExcelFileTask = ServerTask.ZRAGENTEXCELFILETASK.name().equals(requestCmd);
            AgentNormTaskExecutor.executeTask(task, taskId, isExcelFileTask);
            // Reached only if executeTask returns normally. If it throws, the catch only logs:
            // isException and invokedChildThread both stay false, so close() records the task as
            // completed.
            invokedChildThread = true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while processing the norm task", e);
        }
    }

    private void fetchProxyMessage() {
        try {
            // The fetcher runs synchronously on this thread. Its fetched message is dispatched
            // only when the fetcher's own isException flag is false, and this processor's flag is
            // not touched either way.
            AgentProxyMsgFetcher msgFetcher = new AgentProxyMsgFetcher(taskMsg.getParam("MSGID"), true);
            msgFetcher.run();
            if (!msgFetcher.isException) {
                AgentTaskExecutor.executeTask(msgFetcher.getMsg());
            }
        } catch (Exception ex) {
            // Only the exception's message text is logged, without a stack trace.
            LOGGER.log(Level.SEVERE, "Error occurred while fetching msg : {0}", ex.getMessage());
        }
    }

    private void handleTestWMS() {
        try {
            SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(task);
            // org.json's lenient parser reads the unquoted text as {"TESTWMS":"SUCCESS"}.
            successTaskResponse.setResponse(new JSONObject("{TESTWMS:SUCCESS}"));
            TaskDataSender msgTransfer = new TaskDataSender(successTaskResponse);
            msgTransfer.run();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while processing the TEST_WMS task", e);
        }
    }

    private void checkActiveAgentTask() {
        try {
            // This local taskId shadows the field: it names the task whose status is queried, not
            // the id of this request.
            String taskId = taskMsg.getParam("ID");
            SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(task);
            // The reply is a single key, TASK_STATUS, holding the enum constant's name. It is
            // built as a JSONObject, turned into text and parsed back.
            successTaskResponse.setResponse(new JSONObject(new JSONObject()
                    .put("TASK_STATUS", AgentTask.checkTaskStatus(taskId).name()).toString()));
            TaskDataSender msgTransfer = new TaskDataSender(successTaskResponse);
            msgTransfer.run();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while checking the active agent tasks", e);
        }
    }

    private void handleAgentLogsDownload() {
        try {
            new LogFileUploader(taskMsg.getParam("LOGFETCHTYPE")).run();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error occurred while processing the DOWNLOAD_LOGS task", ex);
        }
    }

    private void handleAgentMetaQueryReader() {
        try {
            // Database name and query come from task message parameters, and the reader runs on
            // this thread.
            new AgentMetaQueryReader(taskMsg.getParam("DATABASENAME"), taskMsg.getParam("QUERY")).run();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error occurred while processing the AGENT_META_QUERY_READER task", ex);
        }
    }

    private void handleAgentUpdate() {
        try {
            // All three upgrade and driver commands make this same call with only requestCmd
            // differing, so any difference between them is handled inside AgentPatchUpdater.
            AgentPatchUpdater.updateAgent(requestCmd, task);
        } catch (Exception ex) {
            // The exception is passed as a format argument, so only its toString appears, without
            // a stack trace.
            LOGGER.log(Level.SEVERE, "Error occurred while processing the {0} task :: {1}", new Object[]{requestCmd, ex});
        }
    }

    private void modifyThreadPoolSize() {
        try {
            // THREAD_SIZE is read from the outer request object, not from taskMsg. String.valueOf
            // lets both a JSON number 10 and a string "10" parse; a non-numeric value throws
            // before the file is touched.
            int poolSize = Integer.parseInt(String.valueOf(keyValueMsg.get("THREAD_SIZE")));
            LOGGER.log(Level.INFO, "Received Command to Increase Thread Pool Size");
            AgentUtils.modifyPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE, "agent.threadpoolsize", String.valueOf(poolSize), "ADD_PROPERTY");
            LOGGER.log(Level.INFO, "Thread Pool Size modified and set to :: {0}", poolSize);
            // The value is applied only by writing the conf file and restarting; nothing changes
            // the running pool here.
            AgentUtils.restartAgent(false);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error occurred while processing the MODIFY_THREADPOOL task", ex);
        }
    }

    private void modifyStatusUpdateTime() {
        try {
            // Same pattern as the thread pool change: STATUS_TIME must parse as a long and is
            // written to PROBE_STATUS_UPDATE_TIME before the restart.
            long statusUpdateTime = Long.parseLong(String.valueOf(keyValueMsg.get("STATUS_TIME")));
            LOGGER.log(Level.INFO, "Received Command to Change Status Update Time");
            AgentUtils.modifyPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE, "PROBE_STATUS_UPDATE_TIME", String.valueOf(statusUpdateTime), "ADD_PROPERTY");
            LOGGER.log(Level.INFO, "Status Update Time modified and set to :: {0}", statusUpdateTime);
            AgentUtils.restartAgent(false);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error occurred while processing the MODIFY_STATUS_UPDATE_TIME task", ex);
        }
    }

    private void getAgentProperties() {
        try {
            SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(task);
            Map<String, String> paramValue = AgentConfigCache.getAllConfigProp();
            Set<String> removeKeys = new HashSet<>(AgentConstants.getAgentConfigProps());
            // A key is dropped if it equals or starts with any entry of getAgentConfigProps(), so
            // a listed entry "P" hides both "P" and "P_123".
            paramValue.entrySet().removeIf(entry -> removeKeys.contains(entry.getKey()) ||
                    removeKeys.stream().anyMatch(entry.getKey()::startsWith));
            successTaskResponse.setResponse(new JSONObject(paramValue));
            TaskDataSender msgTransfer = new TaskDataSender(successTaskResponse);
            msgTransfer.run();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while processing the GET_AGENT_PROPERTIES task", e);
        }
    }

    private void addOrUpdateAgentProperties() {
        try {
            // The same MSG text that the constructor turned into taskMsg is parsed here again as
            // plain JSON. It must hold PROPERTYKEY and PROPERTYVALUE; a missing key throws and
            // skips the restart.
            JSONObject jsonValue = new JSONObject(keyValueMsg.getString("MSG"));
            AgentUtils.modifyProperty(jsonValue.getString("PROPERTYKEY"), jsonValue.getString("PROPERTYVALUE"), "ADD_PROPERTY");
            AgentUtils.restartAgent(false);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error occurred while processing the ADD_UPDATE_PROPERTY task", ex);
        }
    }

    private void deleteAgentProperties() {
        try {
            // The key to delete travels in a parameter named DELETE_AGENT_PROPERTY; the value is
            // null in DELETE_PROPERTY mode, and the restart follows only if modifyProperty returns
            // normally.
            AgentUtils.modifyProperty(taskMsg.getParam(ServerTask.DELETE_AGENT_PROPERTY.name()), null, "DELETE_PROPERTY");
            AgentUtils.restartAgent(false);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error occurred while processing the DELETE_AGENT_PROPERTY task", ex);
        }
    }

    /**
     * Stores credentials for one ZUID in the user config and the config cache, can make that user
     * the owner, and replies with the refresh token. Unlike the other config handlers, it does not
     * restart the agent.
     */
    private void updateUserToken() {
        try {
            String jsonValueObject = keyValueMsg.getString("MSG");
            JSONObject jsonValue = new JSONObject(jsonValueObject);
            String userZuId = jsonValue.getString("ZUID");
            boolean isAgentOwner = jsonValue.getBoolean("IS_AGENT_OWNER");
            // Computed before anything changes: with owner 100, an incoming owner with ZUID 200
            // gives true, and one with ZUID 100 gives false.
            boolean ownershipChanged = isAgentOwner && !AgentConfigCache.getConfigProperty("OWNERZUID").equals(userZuId);
            String encryptedRefreshToken;

            JSONObject userConfig = AgentUtils.getUserConfig();

            // With USER_TOKEN present, put replaces this ZUID's whole entry with just a refresh
            // token. Any ACCOUNTKEY and ACCOUNTID in the saved config are dropped, while their
            // cache entries remain.
            if (jsonValue.has("USER_TOKEN")) {
                encryptedRefreshToken = jsonValue.getString("USER_TOKEN");
                userConfig.put(userZuId, new JSONObject().put("REFRESHTOKEN", encryptedRefreshToken));
                AgentConfigCache.updateConfigCache("REFRESHTOKEN_" + userZuId, encryptedRefreshToken);
            } else {
                String encryptedClientId = jsonValue.getString("CLIENT_ID").trim();
                String encryptedClientSecret = jsonValue.getString("CLIENT_SECRET").trim();
                encryptedRefreshToken = jsonValue.getString("REFRESH_TOKEN").trim();

                String encryptedOldClientId = AgentConfigCache.getConfigProperty("ACCOUNTKEY_" + userZuId);

                // The old token is revoked only when the new client id equals the cached one; a
                // different or absent cached id skips revocation.
                if (encryptedClientId.equals(encryptedOldClientId)) {
                    LOGGER.log(Level.INFO, "Revoking old token for the user :: {0}", userZuId);
                    // IGNORE_REVOKE_FAILURE defaults to false. The ZUID must be numeric here, or
                    // parseLong throws before anything is stored.
                    Boolean ignoreFailure = jsonValue.has("IGNORE_REVOKE_FAILURE") ? jsonValue.getBoolean("IGNORE_REVOKE_FAILURE") : false;
                    AgentUtils.revokeAgentRefreshToken(Long.parseLong(userZuId), ignoreFailure);
                } else{
                    LOGGER.log(Level.INFO, "Client not matched. So skipped revoking old token for the user : {0}.\nOld Client ID : {1}\nNew Client ID : {2}", new Object[]{String.valueOf(userZuId), String.valueOf(encryptedOldClientId), String.valueOf(encryptedClientId)});
                }

                userConfig.put(userZuId, new JSONObject()
                        .put("ACCOUNTKEY", encryptedClientId)
                        .put("ACCOUNTID", encryptedClientSecret)
                        .put("REFRESHTOKEN", encryptedRefreshToken));

                AgentConfigCache.updateConfigCache("ACCOUNTKEY_" + userZuId, encryptedClientId);
                AgentConfigCache.updateConfigCache("ACCOUNTID_" + userZuId, encryptedClientSecret);
                AgentConfigCache.updateConfigCache("REFRESHTOKEN_" + userZuId, encryptedRefreshToken);

                // Drops the ZAClient instance kept for this ZUID; only the full-credential branch
                // does this.
                ZAClient.removeInstance(Long.parseLong(userZuId));
            }

            // Order matters: the old owner's entry is removed using the cached OWNERZUID before
            // the cache switches to the new ZUID. Swapping these two steps would remove the new
            // owner's entry instead.
            if (ownershipChanged) {
                LOGGER.log(Level.INFO, "Ownership change during UPDATE_USER_TOKEN action");
                userConfig.remove(AgentConfigCache.getConfigProperty("OWNERZUID"));
                AgentConfigCache.updateConfigCache("OWNERZUID", userZuId);
                // The conf file receives the new OWNERZUID as well as the cache.
                Properties props = AgentUtils.readPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE);
                Objects.requireNonNull(props).setProperty("OWNERZUID", userZuId);
                AgentUtils.loadPropFile(AgentConstants.AGENT_SERVER_CONF_FILE, props);
            }

            // Saved once, after both the credential and ownership edits. The cache updates above
            // are already applied, so an exception before this point leaves the cache changed but
            // the saved user config not.
            AgentUtils.saveUserConfig(userConfig);

            SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(task);
            // Parsed leniently to {"UPDATE_USER_TOKEN":"SUCCESS"}, then REFRESHTOKEN is added.
            successTaskResponse.setResponse(
                    new JSONObject("{UPDATE_USER_TOKEN:SUCCESS}")
                            .put("REFRESHTOKEN", encryptedRefreshToken));
            TaskDataSender msgTransfer = new TaskDataSender(successTaskResponse);
            msgTransfer.run();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while processing the UPDATE_USER_TOKEN task", e);
        }
    }

    /**
     * Removes the current owner's entry and saves the user config before writing the ZUID
     * parameter as OWNERZUID to the conf file and restarting. Unlike updateUserToken, the config
     * cache is not updated here.
     */
    private void updateAgentOwner() {
        try {
            Properties props = AgentUtils.readPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE);
            LOGGER.log(Level.INFO, "Ownership change call received");
            JSONObject userConfig = AgentUtils.getUserConfig();
            userConfig.remove(AgentConfigCache.getConfigProperty("OWNERZUID"));
            AgentUtils.saveUserConfig(userConfig);
            Objects.requireNonNull(props).setProperty("OWNERZUID", taskMsg.getParam("ZUID"));
            AgentUtils.loadPropFile(AgentConstants.AGENT_SERVER_CONF_FILE, props);
            AgentUtils.restartAgent(false);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error occurred while updating the UPDATE_AGENT_OWNER task", ex);
        }
    }

    private void updateAgentOrgId() {
        try {
            String ownerZuId = taskMsg.getParam("ZUID");
            String agentOrgId = taskMsg.getParam("ZSOID");
            JSONObject userConfig = AgentUtils.getUserConfig();
            String encryptedRefreshToken;
            Properties props = AgentUtils.readPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE);
            // The conf file's CUSTOMERID value is stored as the new owner's REFRESHTOKEN,
            // replacing any earlier entry for that ZUID; the previous owner's entry is left in
            // place.
            encryptedRefreshToken = Objects.requireNonNull(props).getProperty("CUSTOMERID");
            userConfig.put(ownerZuId, new JSONObject().put("REFRESHTOKEN", encryptedRefreshToken));
            AgentUtils.saveUserConfig(userConfig);
            Objects.requireNonNull(props).setProperty("OWNERZUID", ownerZuId);
            Objects.requireNonNull(props).setProperty("ORGANIZATIONID", agentOrgId);
            AgentUtils.loadPropFile(AgentConstants.AGENT_SERVER_CONF_FILE, props);
            AgentUtils.restartAgent(false);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while processing the UPDATE_AGENT_ORGID task", e);
        }
    }

    private void disableAgentService() {
        try {
            // Revocation is opt-in and defaults to false; the shutdown at the end happens in every
            // case.
            boolean revokeAllUsers = taskMsg.getBooleanParam("REVOKE_ALL_USERS", false);
            if (revokeAllUsers) {
                JSONObject userConfig = AgentUtils.getUserConfig();
                Iterator<String> keys = userConfig.keys();
                while (keys.hasNext()) {
                    // Each key must be a numeric ZUID, and the owner's token is never revoked. A
                    // non-numeric key or a revoke exception ends the loop early and skips the
                    // remaining users, and ignoreFailure is passed as true.
                    Long zuId = Long.parseLong(keys.next());
                    if (!Long.valueOf(AgentConfigCache.getConfigProperty("OWNERZUID")).equals(zuId)) {
                        LOGGER.log(Level.INFO, "Revoking user token. ZUID : {0}", zuId);
                        AgentUtils.revokeAgentRefreshToken(zuId, true);
                    }
                }
            }
        } catch(Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception  occurred while revoking tokens", ex);
        }
        // Placed outside the try, so the agent shuts down whether or not revocation succeeded.
        AgentUtils.shutDownAgent();
    }

    private void revokeAgentTokenForUsers() {
        try {
            List<String> zuIds = taskMsg.getList("ZUIDS");
            JSONArray successZuIds = new JSONArray();
            JSONArray failedZuIds = new JSONArray();
            JSONObject userConfig = AgentUtils.getUserConfig();
            Boolean ignoreFailure = taskMsg.getBooleanParam("IGNORE_REVOKE_FAILURE", false);
            for(String zuId: zuIds){
                // Each ZUID gets its own try, so one failure does not stop the others. Revocation
                // comes first, so a user whose revoke throws keeps their config and cache entries.
                try {
                    LOGGER.log(Level.INFO, "Revoke and removing user token. ZUID : {0}", zuId);
                    AgentUtils.revokeAgentRefreshToken(Long.parseLong(zuId), ignoreFailure);
                    userConfig.remove(zuId);
                    AgentConfigCache.deleteConfigCache("ACCOUNTKEY_" + zuId);
                    AgentConfigCache.deleteConfigCache("ACCOUNTID_" + zuId);
                    AgentConfigCache.deleteConfigCache("REFRESHTOKEN_" + zuId);
                    ZAClient.removeInstance(Long.parseLong(zuId));
                    successZuIds.put(zuId);
                } catch (Exception ex) {
                    failedZuIds.put(zuId);
                    LOGGER.log(Level.SEVERE, "Exception  occurred while revoking token for ZUID : {0}. Exception : {1}", new Object[]{zuId, ex});
                }
            }
            // Saved once after the loop; only users whose revocation succeeded have been removed.
            AgentUtils.saveUserConfig(userConfig);
            SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(task);
            // Example: ZUIDS [1,2,3] where 2 fails gives PARTIAL_SUCCESS with SUCCESS_ZUIDS [1,3]
            // and FAILED_ZUIDS [2]. All failing gives FAILED with no lists, and an empty list
            // gives SUCCESS with an empty SUCCESS_ZUIDS.
            JSONObject respMessage = failedZuIds.length() == 0 ?
                    new JSONObject("{REVOKE_AGENT_TOKEN:SUCCESS}").put("SUCCESS_ZUIDS", successZuIds) :
                    successZuIds.length() == 0? new JSONObject("{REVOKE_AGENT_TOKEN:FAILED}") :
                            new JSONObject("{REVOKE_AGENT_TOKEN:PARTIAL_SUCCESS}").put("SUCCESS_ZUIDS", successZuIds)
                                    .put("FAILED_ZUIDS", failedZuIds);
            successTaskResponse.setResponse(respMessage);
            TaskDataSender msgTransfer = new TaskDataSender(successTaskResponse);
            msgTransfer.run();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception  occurred while revoking token for user(s). ", ex);
        }
    }

    /**
     * Public, so it can be called directly, but that bypasses run() and TaskContext: the thread is
     * not named and no completed or failed status is written.
     */
    public void handleMessage() {
        // The recorded type is the simple task class name for the three task commands, such as
        // "FooTask", and the command itself, such as "RESTART", otherwise.
        updateTaskStartedInfo("ZRAGENTTASK".equals(requestCmd) || "ZRAGENTNORMTASK".equals(requestCmd) || "ZRAGENTEXCELFILETASK".equals(requestCmd) ? fetchTaskName(taskMsg) : requestCmd);
        // A switch on a null String throws NullPointerException, so a null requestCmd, left by an
        // empty RequestList or a parse failure, reaches run() and marks the task failed.
        switch (requestCmd) {
            case "ZRAGENTTASK":
                handleAgentTask();
                break;
            case "ZRAGENTNORMTASK":
            case "ZRAGENTEXCELFILETASK":
                handleAgentNormTask();
                break;
            case "GET_PROXY_MESSAGE":
                fetchProxyMessage();
                break;
            case "TESTWMS":
                handleTestWMS();
                break;
            case "CHECK_ACTIVE_TASKS":
                checkActiveAgentTask();
                break;
            case "DOWNLOAD_LOGS":
                handleAgentLogsDownload();
                break;
            case "INITIATE_AGENT_UPGRADE":
            case "INITIATE_MANDATORY_AGENT_UPGRADE":
            case "DRIVERS_DOWNLOAD_FOR_AGENT":
                handleAgentUpdate();
                break;
            case "MODIFY_THREADPOOL":
                modifyThreadPoolSize();
                break;
            case "MODIFY_STATUS_UPDATE_TIME":
                modifyStatusUpdateTime();
                break;
            case "GET_AGENT_PROPERTIES":
                getAgentProperties();
                break;
            case "ADD_UPDATE_PROPERTY":
                addOrUpdateAgentProperties();
                break;
            case "DELETE_AGENT_PROPERTY":
                deleteAgentProperties();
                break;
            case "UPDATE_USER_TOKEN":
                updateUserToken();
                break;
            case "UPDATE_AGENT_OWNER":
                updateAgentOwner();
                break;
            case "UPDATE_AGENT_ORGID":
                updateAgentOrgId();
                break;
            case "RESTART":
                // There is no local try here, so an exception from restartAgent reaches run() and
                // marks the task failed.
                AgentUtils.restartAgent(false);
                break;
            case "DISABLE_AGENT_SERVICE":
                disableAgentService();
                break;
            case "AGENT_META_QUERY_READER":
                handleAgentMetaQueryReader();
                break;
            case "REVOKE_AGENT_TOKEN":
                revokeAgentTokenForUsers();
                break;
            default:
                // An unknown command still ends in close() recording completion, unless
                // skipMetaEntry is set.
                LOGGER.log(Level.WARNING, "Unknown command: {0}", requestCmd);
                break;
        }
    }

    /**
     * A non-static inner class, created once per run(); it reads the enclosing processor's flags
     * and taskId directly.
     */
    class TaskContext implements AutoCloseable {
        public TaskContext() {
            setCurrentTaskName();
        }

        @Override
        public void close() {
            // Three outcomes: a failure marks the record failed, a task not handed to a child
            // thread marks it completed, and a hand-off writes nothing. Status writes are skipped
            // whenever skipMetaEntry is set.
            if (isException) {
                LOGGER.log(Level.SEVERE, "Task {0} failed with an exception", taskId);
                if (!skipMetaEntry) {
                    DuckDBAPI.updateTaskFailedStatus(taskId);
                }
                // The thread-local is cleared only in the first two branches; after a child-thread
                // hand-off it keeps "T_" plus the task id.
                clearCurrentTaskName();
            } else if (!invokedChildThread) {
                LOGGER.log(Level.INFO, "Task {0} completed successfully", taskId);
                if (!skipMetaEntry) {
                    DuckDBAPI.updateTaskCompletedInfo(taskId);
                }
                clearCurrentTaskName();
            } else {
                LOGGER.log(Level.FINE, "Task {0} is being handled by a child thread", taskId);
            }
        }
    }

}
