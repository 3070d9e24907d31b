/*
 * Base for Elasticsearch agent tasks. It stores the data-source JSON in the task message under
 * ELASTICDATASOURCE and rebuilds it on demand. It builds configured connections from an
 * ElasticModule and reduces error responses to a message and a status code. Subclasses call
 * getElasticDataSource, then one of the connection builders, inside their own performTask.
 */
package com.zoho.agent.datasource.elasticsearch.task;

import com.zoho.agent.datasource.elasticsearch.ElasticDataSource;
import com.zoho.agent.datasource.elasticsearch.ElasticModule;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.intrface.AbstractAgentTask;
import com.zoho.agent.framework.task.intrface.AgentTask;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.elasticsearch.connection.ZAElasticSearchConnection;
import com.zoho.web.authentication.ZWebAuthentication;
import com.zoho.web.parameter.ZWebPayload;
import com.zoho.web.parameter.ZWebURLParameter;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractElasticTask extends AbstractAgentTask
{
    public AbstractElasticTask(final AgentTaskMessage taskMessage) {
        super(taskMessage);
    }
    
    public AbstractElasticTask(final long prevSagentId, final ElasticDataSource elasticSearchDataSource) {
        super(prevSagentId, AgentTask.TaskCategory.NORMAL_TASK);
        // The data source is stored as JSON in the task message, so the task carries its settings
        // with it and can be rebuilt from that message alone.
        this.taskMessage.setJSONObject("ELASTICDATASOURCE", elasticSearchDataSource.getElasticDataSourceObject());
    }
    
    public AbstractElasticTask(final long prevSagentId, final long zsoid, final ElasticDataSource elasticSearchDataSource) {
        super(prevSagentId, zsoid, AgentTask.TaskCategory.NORMAL_TASK);
        this.taskMessage.setJSONObject("ELASTICDATASOURCE", elasticSearchDataSource.getElasticDataSourceObject());
    }
    
    /**
     * Builds a new ElasticDataSource on every call; changes to one instance are not written back
     * to the task message.
     */
    public ElasticDataSource getElasticDataSource() {
        return new ElasticDataSource(this.taskMessage.getJsonObject("ELASTICDATASOURCE"));
    }

    protected ZAElasticSearchConnection createElasticSearchConnectionObject(ElasticModule elasticModule) {
		String url = elasticModule.getElasticURL();
		ZWebPayload payload = elasticModule.getPayloadObject();
		// 0 = GET, 1 = POST (used when a payload is present)
		int method = payload == null ? 0 : 1;
		ZWebURLParameter[] parameters = elasticModule.getParameters(method == 0 ? "GET" : "POST");
		ZWebAuthentication authDetails = elasticModule.getAuthenticationObject();
		ZAElasticSearchConnection connObj = new ZAElasticSearchConnection(url, method, payload, parameters, authDetails);
		// The size and time limits come from agent config; a missing or non-numeric value makes
		// Long.parseLong throw, and this method does not catch it.
		connObj.setMaxSizeAndTime(
				Long.parseLong(AgentConstants.getAgentConfig().getProperty("ELASTICMAXCONTENTSIZE")),
				Long.parseLong(AgentConstants.getAgentConfig().getProperty("ELASTICMAXIMPORTTIME")));

		return connObj;
	}
    
    /**
     * Same as createElasticSearchConnectionObject, except that the payload comes from the given
     * string instead of the module. Any failure here is logged and null is returned, so callers
     * must check for null.
     */
    protected ZAElasticSearchConnection createElasticSearchConnectionObjectForImport(ElasticModule elasticModule, String payloadString) {
		try {
			String url = elasticModule.getElasticURL();
			ZWebPayload payload = null;
			if (payloadString != null && !payloadString.isEmpty()) {
				JSONObject payloadJson = new JSONObject(payloadString);
				payload = new ZWebPayload(payloadJson.getInt("TYPE"), payloadJson.getString("VALUE"));
			}
			int method = payload == null ? 0 : 1;
			ZWebURLParameter[] parameters = elasticModule.getParameters(method == 0 ? "GET" : "POST");
			ZWebAuthentication authDetails = elasticModule.getAuthenticationObject();
			ZAElasticSearchConnection connObj = new ZAElasticSearchConnection(url, method, payload, parameters,
					authDetails);
			connObj.setMaxSizeAndTime(
					Long.parseLong(AgentConstants.getAgentConfig().getProperty("ELASTICMAXCONTENTSIZE")),
					Long.parseLong(AgentConstants.getAgentConfig().getProperty("ELASTICMAXIMPORTTIME")));

			return connObj;

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while Executing UploadCSVForElasticSearchTask", e);
			return null;
		}
	}
    
    protected JSONObject handleErrorForElasticSearchResponse(JSONObject responseObj) throws Exception
	{
		String errorMsg = null;
		int statusCode = 0;
		try {
			if (responseObj == null) {
				return null;
			}
			// The error field may be a plain string or an object with a reason; if it is neither,
			// errorMsg stays null. Example: {"error":{"reason":"x"},"status":404} gives ERRORMSG
			// "x" and STATUSCODE 404.
			if (responseObj.get("error") instanceof String) {
				errorMsg = responseObj.getString("error");
			} else if (responseObj.get("error") instanceof JSONObject) {
				errorMsg = responseObj.getJSONObject("error").getString("reason");
			}
			if(responseObj.has("status"))
			{
				// Without a status key, the code stays 0.
				statusCode = responseObj.getInt("status");
			}
			
			JSONObject resultObject = new JSONObject().put("ERRORMSG",errorMsg).put("STATUSCODE",statusCode);
			return resultObject;
		} catch (JSONException e) {
				// A response with no error key makes get throw here, so callers check has("error")
				// first.
				throw new Exception(e);
		}
	}
    
}
