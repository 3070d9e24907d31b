package com.zoho.waf.agent.call;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.call.error.WAFAgentServerCallErrorCode;
import com.zoho.waf.agent.call.error.WAFAgentServerCallException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET call to the WAF server answering a JSON object.
 */
public class WAFAgentServerGetCall extends WAFAgentServerCall {

	public WAFAgentServerGetCall(WAFAgentProxy agentProxy, String path) {
		super(agentProxy, path);
	}

	public JSONObject getData() throws WAFAgentServerCallException {
		String response = readResponse(openConnection("GET")); //No I18N
		try {
			return new JSONObject(response);
		} catch (JSONException e) {
			throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.RESPONSE_PARSE_FAILED, e);
		}
	}
}
