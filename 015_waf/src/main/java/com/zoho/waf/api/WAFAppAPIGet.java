package com.zoho.waf.api;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.call.WAFAgentServerGetCall;
import com.zoho.waf.agent.call.error.WAFAgentServerCallException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the APIs configured for the app from the WAF server.
 */
public class WAFAppAPIGet extends WAFAgentServerGetCall {

	public static final String APP_NAME = "appName";
	private static final String APIS = "APP_HTTP_API";

	private final String appName;

	public WAFAppAPIGet(WAFAgentProxy agent) {
		super(agent, "/waf/agent/app/api");
		this.appName = agent.getWAFApp().getName();
	}

	public JSONArray getDataCollection() throws WAFAgentServerCallException {
		addPortalIdToQueryParam();
		addQueryParam(APP_NAME, appName);
		JSONObject data = getData();
		return data != null ? data.optJSONArray(APIS) : null;
	}
}
