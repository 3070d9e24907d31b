/*
 * Requests new OAuth 2 tokens for each web module of the task's data source and returns the token
 * JSON as a PREVIEW response. Each module's client credentials, refresh URL, scope, user
 * credentials, existing refresh token and comma-separated domain list go into a ZWebOAuth2Auth.
 * The result of its generateRefreshToken call is stored in one shared result object. Connector
 * errors become agent errors that carry the HTTP status from the connector error code.
 */
package com.zoho.agent.datasource.web.task;

import com.zoho.agent.datasource.web.WebDataSource;
import com.zoho.agent.datasource.web.WebModule;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCode;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.FailureTaskResponse;
import com.zoho.agent.framework.task.SuccessTaskResponse;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.web.authentication.ZWebOAuth2Auth;
import com.zoho.web.error.ZWebConnectorErrorCode;
import com.zoho.web.error.ZWebConnectorException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RefreshTokenForWebOAuthTask extends AbstractWebTask {

	private static final Logger LOGGER = Logger.getLogger(RefreshTokenForWebOAuthTask.class.getName());

	public RefreshTokenForWebOAuthTask(AgentTaskMessage taskMessage) {
		super(taskMessage);
	}

	public RefreshTokenForWebOAuthTask(long agentId, WebDataSource webDataSource) {
		super(agentId, webDataSource);
	}

	public RefreshTokenForWebOAuthTask(long agentId, long zsoId, WebDataSource webDataSource){
		super(agentId, zsoId, webDataSource);
	}

	@Override
	protected AgentTaskResponse performTask() {
		WebDataSource webDataSource = getWebDataSource();
		JSONArray jsonArray = new JSONArray();
		try {
			JSONObject result = new JSONObject();
			JSONObject refreshTokenJsonObject;
			for (WebModule webModule : webDataSource.getWebModules()) {
				// Domains are split on commas, so a null domain string throws and ends in the
				// generic failure branch.
				ZWebOAuth2Auth oauth2 = new ZWebOAuth2Auth(webModule.getClientId(), webModule.getClientSecret(), webModule.getRefreshTokenURL(), "GET", webModule.getScope(), webModule.getUserName(), webModule.getPassword(), 4, webModule.getClientAuthType(), webModule.getExtraPramInBody(), webModule.getRefreshToken(), webModule.getOauthDomains().split(","), webModule.getURLConnectionSettings());
				refreshTokenJsonObject = oauth2.generateRefreshToken();
				// All modules write the same key, so with several modules only the last token
				// object remains.
				result.put("REFRESHTOKEN", refreshTokenJsonObject);
			}
			// With no modules the preview holds one empty object.
			jsonArray.put(result);

			SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
			successTaskResponse.setResponse(new JSONObject().put("PREVIEW", jsonArray));
			return successTaskResponse;
		} catch (ZRAgentException zr) {
			LOGGER.log(Level.SEVERE, "Error while Executing RefreshTokenForWebOAuthTask", zr);
			return new FailureTaskResponse(this, zr);
		} catch (ZWebConnectorException ze) {
			LOGGER.log(Level.SEVERE, "Error while Executing RefreshTokenForWebOAuthTask", ze.getMessage());
			ZWebConnectorErrorCode connectorErrorCode = ze.getConnectorErrorCode();
			if(connectorErrorCode != null) {
				// Here the status code comes from the connector error code itself rather than from
				// a status recorded by the task.
				return new FailureTaskResponse(this, new ZRAgentException(new ZRAgentErrorCode(connectorErrorCode.errorCode, connectorErrorCode.errorName, connectorErrorCode.errorNameArgs, connectorErrorCode.httpStatusCode), ze.valToReplace , ze));
			}
			else {
				return new FailureTaskResponse(this, new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR, null , ze));
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while Executing RefreshTokenForWebOAuthTask", e);
			return new FailureTaskResponse(this, new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR, null , e));
		}
	}
}
