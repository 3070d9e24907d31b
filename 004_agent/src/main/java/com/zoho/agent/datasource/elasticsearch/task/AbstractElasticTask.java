/*
 * Base for agent tasks that talk to an Elasticsearch data source. The data source's JSON travels
 * inside the task message under ELASTICDATASOURCE, and subclasses rebuild it through
 * getElasticDataSource when they run. Subclasses turn one ElasticModule into a configured
 * connection with one of the two create methods, then reduce error replies to a message and status
 * code with handleErrorForElasticSearchResponse.
 */
package com.zoho.agent.datasource.elasticsearch.task;

import com.zoho.agent.datasource.elasticsearch.ElasticDataSource;
import com.zoho.agent.datasource.elasticsearch.ElasticModule;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.intrface.AbstractAgentTask;
import com.zoho.agent.framework.task.intrface.AgentTask;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.elasticsearch.connection.ZAElasticSearchConnection;
import com.zoho.web.authentication.ZWebAuthentication;
import com.zoho.web.parameter.ZWebPayload;
import com.zoho.web.parameter.ZWebURLParameter;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractElasticTask extends AbstractAgentTask {
    public AbstractElasticTask(AgentTaskMessage taskMessage) {
        super(taskMessage);
    }

    public AbstractElasticTask(long agentId, ElasticDataSource elasticDataSource) {
        super(agentId, AgentTask.TaskCategory.NORMAL_TASK);
        // Only the JSON goes into the message, so the data source travels with the task; the
        // ElasticDataSource object itself is not kept.
        this.taskMessage.setJSONObject("ELASTICDATASOURCE", elasticDataSource.getElasticDataSourceObject());
    }

    public AbstractElasticTask(long agentId, long zsoId, ElasticDataSource elasticDataSource) {
        super(agentId, zsoId, AgentTask.TaskCategory.NORMAL_TASK);
        this.taskMessage.setJSONObject("ELASTICDATASOURCE", elasticDataSource.getElasticDataSourceObject());
    }

    public ElasticDataSource getElasticDataSource() {
        // Builds a new wrapper on every call from whatever JSON the message currently holds.
        return new ElasticDataSource(this.taskMessage.getJsonObject("ELASTICDATASOURCE"));
    }

    /**
     * @param elasticModule
     * @return ZAElasticSearchConnection
     * @apiNote Creates Elastic Search Connection Object
     */
    protected ZAElasticSearchConnection createElasticSearchConnectionObject(ElasticModule elasticModule) {
        String url = elasticModule.getElasticURL();
        ZWebPayload payload = elasticModule.getPayloadObject();
        // Method code 0 with GET parameters when the module has no PAYLOAD, and 1 with POST
        // parameters when it has one.
        int method = (payload == null) ? 0 : 1;
        ZWebURLParameter[] parameters = elasticModule.getParameters((method == 0) ? "GET" : "POST");
        ZWebAuthentication authDetails = elasticModule.getAuthenticationObject();
        ZAElasticSearchConnection connObj = new ZAElasticSearchConnection(url, method, payload, parameters, authDetails);
        // Both limits come from agent config; a missing or non-numeric value makes parseLong throw
        // out of this method, whereas the import variant catches it.
        connObj.setMaxSizeAndTime(Long.parseLong(AgentConfigCache.getConfigProperty("ELASTICMAXCONTENTSIZE")),Long.parseLong(AgentConfigCache.getConfigProperty("ELASTICMAXIMPORTTIME")));
        return connObj;
    }

    /**
     * @param elasticModule
     * @param payload payload json with TYPE and VALUE
     * @return ZAElasticSearchConnection
     * @apiNote Creates Elastic Search Connection Object for import with the given payload
     */
    protected ZAElasticSearchConnection createElasticSearchConnectionObjectForImport(ElasticModule elasticModule, String payload) {
        try {
            String url = elasticModule.getElasticURL();
            ZWebPayload payloadObj = null;
            // The payload comes from the caller, in the same TYPE/VALUE JSON form, instead of from
            // the module's PAYLOAD key; null or empty means GET.
            if (payload != null && !payload.isEmpty()) {
                JSONObject payloadJson = new JSONObject(payload);
                payloadObj = new ZWebPayload(payloadJson.getInt("TYPE"), payloadJson.getString("VALUE"));
            }
            int method = (payloadObj == null) ? 0 : 1;
            ZWebURLParameter[] parameters = elasticModule.getParameters((method == 0) ? "GET" : "POST");
            ZWebAuthentication authDetails = elasticModule.getAuthenticationObject();
            ZAElasticSearchConnection connObj = new ZAElasticSearchConnection(url, method, payloadObj, parameters, authDetails);
            connObj.setMaxSizeAndTime(Long.parseLong(AgentConfigCache.getConfigProperty("ELASTICMAXCONTENTSIZE")),Long.parseLong(AgentConfigCache.getConfigProperty("ELASTICMAXIMPORTTIME")));
            return connObj;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while Executing UploadCSVForElasticSearchTask", e);
        }
        // Any failure, including bad payload JSON or bad config limits, is logged and yields null,
        // so callers must check the result.
        return null;
    }

    /**
     * @param jsonResponse jsonresponse
     * @return JSONObject
     * @apiNote To handle error for elastic search
     */
    protected JSONObject handleErrorForElasticSearchResponse(JSONObject jsonResponse) throws Exception {
        String errorMsg = null;
        int statusCode = 0;
        try {
            if (jsonResponse == null) {
                // A null response gives null, not an error object.
                return null;
            } else if (jsonResponse.get("error") instanceof String) {
                errorMsg = jsonResponse.getString("error");
            } else if(jsonResponse.get("error") instanceof JSONObject){
                errorMsg = jsonResponse.getJSONObject("error").getString("reason");
            }
            // Without a status key, the status code stays 0.
            if (jsonResponse.has("status")) {
                statusCode = jsonResponse.getInt("status");
            }
            // If error is neither a string nor an object, errorMsg stays null, and org.json's put
            // with a null value leaves ERRORMSG out of the result.
            return new JSONObject().put("ERRORMSG", errorMsg).put("STATUSCODE", statusCode);
        } catch (JSONException e) {
            // JSON errors are rethrown wrapped in a plain Exception.
            throw new Exception(e);
        }
    }
}
