/*
 * Builds Elasticsearch connections for agent tasks and turns Elasticsearch error bodies into a
 * small error object. The data source rides inside the task message as JSON under
 * ELASTICDATASOURCE. Subclasses read it back through getElasticDataSource, create a connection
 * from one of its modules, and pass any error response to handleErrorForElasticSearchResponse.
 */
package com.zoho.agent.datasource.elasticsearch.task;

import com.zoho.agent.datasource.elasticsearch.ElasticDataSource;
import com.zoho.agent.datasource.elasticsearch.ElasticModule;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.intrface.AbstractAgentTask;
import com.zoho.agent.framework.task.intrface.AgentTask;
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
		// The data source is stored as JSON in the task message rather than in a field, so both
		// constructors lead to the same state.
		taskMessage.setJSONObject("ELASTICDATASOURCE", elasticDataSource.getElasticDataSourceObject());
	}

	public ElasticDataSource getElasticDataSource() {
		// A new ElasticDataSource is built from the stored JSON on every call.
		return new ElasticDataSource(taskMessage.getJsonObject("ELASTICDATASOURCE"));
	}

	protected ZAElasticSearchConnection createElasticSearchConnectionObject(ElasticModule elasticModule) {
		final String url = elasticModule.getElasticURL();
		ZWebPayload payload = elasticModule.getPayloadObject();
		// Method code 0 pairs with GET and 1 with POST: a module with no payload queries by GET,
		// and any payload switches the request to POST.
		final int method = (payload == null) ? 0 : 1;
		ZWebURLParameter[] parameters = elasticModule
				.getParameters(method == 0 ? "GET" : "POST");
		ZWebAuthentication authDetails = elasticModule.getAuthenticationObject();
		return new ZAElasticSearchConnection(url, method, payload, parameters, authDetails);
	}

	protected ZAElasticSearchConnection createElasticSearchConnectionObjectForImport(ElasticModule elasticModule,
			String payloadString) {
		try {
			final String url = elasticModule.getElasticURL();
			ZWebPayload payload = null;
			// A null or empty payload string leaves payload null, so the connection is built as a
			// GET with GET parameters.
			if (payloadString != null && !payloadString.isEmpty()) {
				JSONObject payloadJSON = new JSONObject(payloadString);
				// The payload string must be a JSON object holding an integer TYPE and a string
				// VALUE; a missing key or bad JSON lands in the catch below.
				payload = new ZWebPayload(payloadJSON.getInt("TYPE"), payloadJSON.getString("VALUE"));
			}
			final int method = (payload == null) ? 0 : 1;
			ZWebURLParameter[] parameters = elasticModule
					.getParameters(method == 0 ? "GET" : "POST");
			ZWebAuthentication authDetails = elasticModule.getAuthenticationObject();
			return new ZAElasticSearchConnection(url, method, payload, parameters,
					authDetails);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while Executing UploadCSVForElasticSearchTask", e);
			// Callers get null instead of an exception when the payload or connection setup fails.
			return null;
		}
	}

	/**
	 * Returns null for a null response. The message is taken from "error" when it is a string, or
	 * from error.reason when it is an object; status defaults to 0 when absent. For example
	 * {"error":{"reason":"no such index"},"status":404} yields ERRORMSG "no such index" and
	 * STATUSCODE 404.
	 */
	protected JSONObject handleErrorForElasticSearchResponse(JSONObject jsonResponse) throws Exception {
		String errorMsg = null;
		int statusCode = 0;
		try {
			if (jsonResponse == null) {
				return null;
			} else {
				if (jsonResponse.get("error") instanceof String) {
					errorMsg = jsonResponse.getString("error");
				} else if (jsonResponse.get("error") instanceof JSONObject) {
					errorMsg = jsonResponse.getJSONObject("error").getString("reason");
				}
				if (jsonResponse.has("status")) {
					statusCode = jsonResponse.getInt("status");
				}
				return new JSONObject().put("ERRORMSG", errorMsg).put("STATUSCODE", statusCode);
			}

		} catch (JSONException e) {
			// JSON read failures, such as a response with no "error" key, surface as a plain
			// Exception wrapping the JSONException.
			throw new Exception(e);
		}

	}
}
