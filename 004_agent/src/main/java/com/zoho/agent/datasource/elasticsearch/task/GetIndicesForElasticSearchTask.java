/*
 * Fetches the list of index names from an Elasticsearch data source as an agent task. performTask
 * builds a connection from the first ElasticModule, optionally adds connection keys from config,
 * and asks the connector for the index list. It then maps the three reply shapes it checks for
 * into responses: a JSONObject carrying an error becomes a failure, a JSONArray of index records
 * becomes a success, and a ZWebConnectorException becomes a failure.
 */
package com.zoho.agent.datasource.elasticsearch.task;

import com.zoho.agent.datasource.elasticsearch.ElasticDataSource;
import com.zoho.agent.datasource.elasticsearch.ElasticModule;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCode;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.FailureTaskResponse;
import com.zoho.agent.framework.task.SuccessTaskResponse;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.elasticsearch.connection.ZAElasticSearchConnection;
import com.zoho.web.error.ZWebConnectorErrorCode;
import com.zoho.web.error.ZWebConnectorException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetIndicesForElasticSearchTask extends AbstractElasticTask {
    private static final Logger LOGGER = Logger.getLogger(GetIndicesForElasticSearchTask.class.getName());

    public GetIndicesForElasticSearchTask(AgentTaskMessage taskMessage) {
        super(taskMessage);
    }

    public GetIndicesForElasticSearchTask(long agentId, ElasticDataSource elasticDataSource) {
        super(agentId, elasticDataSource);
    }

    public GetIndicesForElasticSearchTask(long agentId, long zsoId, ElasticDataSource elasticDataSource) {
        super(agentId, zsoId, elasticDataSource);
    }

    @Override
    protected AgentTaskResponse performTask() {
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject result = new JSONObject();
            ElasticDataSource obj = getElasticDataSource();
            // Only the first module of the data source is consulted.
            ElasticModule elasticModule = obj.getElasticModules().get(0);
            ZAElasticSearchConnection zaElasticSearchConnection = createElasticSearchConnectionObject(elasticModule);
            // Connection keys from the ELASTICCONNKEYSJSON config are applied only when that
            // property is non-empty; if it does not parse as a JSON object, the catch reports
            // failure.
            if(!AgentConfigCache.getConfigProperty("ELASTICCONNKEYSJSON").isEmpty()){
                zaElasticSearchConnection.setKeys(new org.json.JSONObject(AgentConfigCache.getConfigProperty("ELASTICCONNKEYSJSON")));
            }
            Object responseObject = zaElasticSearchConnection.getResponseObjectForIndicesList();
            if (responseObject instanceof JSONObject) {
                JSONObject responseObj = (JSONObject) responseObject;
                // An object reply counts as a failure only when it carries an error key; otherwise
                // control falls through to the final null return.
                if (responseObj.has("error")) {
                    JSONObject resultObject = handleErrorForElasticSearchResponse(responseObj);
                    String errorMsg = resultObject.getString("ERRORMSG");
                    // The status code becomes the error code's argument, and the Elasticsearch
                    // message is attached as detail.
                    int statusCode = resultObject.getInt("STATUSCODE");
                    return new FailureTaskResponse(this, new ZRAgentException(ZRAgentErrorCodes.GET_INDICES_ERROR, new Object[]{statusCode}, null, errorMsg));
                }
            } else if (responseObject instanceof JSONArray) {
                JSONArray responseArray = (JSONArray) responseObject;
                JSONArray arrayOfIndices = new JSONArray();
                for (int i = 0; i < responseArray.length(); i++)
                    arrayOfIndices.put(responseArray.getJSONObject(i).getString("index"));
                result.put("LISTOFINDICES", arrayOfIndices);
                jsonArray.put(result);
                SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
                // The names end up nested as {"PREVIEW":[{"LISTOFINDICES":[...]}]}, a one-element
                // array holding the result object.
                successTaskResponse.setResponse(new JSONObject().put("PREVIEW", jsonArray));
                return successTaskResponse;
            } else if (responseObject instanceof ZWebConnectorException) {
                ZWebConnectorException ze = (ZWebConnectorException) responseObject;
                LOGGER.log(Level.SEVERE, "Error while Executing GetIndicesForElasticSearchTask", ze.getMessage());
                ZWebConnectorErrorCode connectorErrorCode = ze.getConnectorErrorCode();
                // The connector's code, name and name arguments are copied into an agent error
                // code with 0 as its last argument; without a connector code, the failure is
                // reported as UNKNOWN_ERROR wrapping the exception.
                if (connectorErrorCode != null)
                    return new FailureTaskResponse(this, new ZRAgentException(new ZRAgentErrorCode(connectorErrorCode.errorCode, connectorErrorCode.errorName, connectorErrorCode.errorNameArgs, 0), ze.valToReplace, ze));
                return new FailureTaskResponse(this, new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR, null, ze));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while Executing GetIndicesForElasticSearchTask", e.getMessage());
            // Other exceptions, including JSON parse errors and config problems, become
            // GET_INDICES_ERROR with only the exception message attached.
            return new FailureTaskResponse(this, new ZRAgentException(ZRAgentErrorCodes.GET_INDICES_ERROR, null, null, e.getMessage()));
        }
        // Reached for an object reply without an error key, or for a reply of any other type.
        return null;
    }
}
