package com.zoho.waf.agent.call;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.call.error.WAFAgentServerCallErrorCode;
import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.util.error.GeneralException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * POST call to the WAF server. The body is the url-encoded body parameters unless writeBody is overridden.
 */
public class WAFAgentServerPostCall extends WAFAgentServerCall {

	private final Map<String, String> bodyParams = new LinkedHashMap<>();

	public WAFAgentServerPostCall(WAFAgentProxy agentProxy, String path) {
		super(agentProxy, path);
	}

	public void addBodyParam(String name, String value) {
		if (value != null) {
			bodyParams.put(name, value);
		}
	}

	public void addPortalIDToBodyParam() {
		addBodyParam(PORTAL_ID, getAgentProxy().getWAFPortal().getPortalID());
	}

	protected void writeBody(OutputStream os) throws IOException, GeneralException {
		String query = toQueryString(bodyParams);
		os.write((query.isEmpty() ? query : query.substring(1)).getBytes(StandardCharsets.UTF_8));
	}

	public void doCall() throws WAFAgentServerCallException {
		HttpURLConnection connection = openConnection("POST"); //No I18N
		connection.setDoOutput(true);
		if (connection.getRequestProperty("Content-Type") == null) {
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"); //No I18N
		}
		try (OutputStream os = connection.getOutputStream()) {
			writeBody(os);
		} catch (WAFAgentServerCallException e) {
			connection.disconnect();
			throw e;
		} catch (IOException | GeneralException e) {
			connection.disconnect();
			throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.REQUEST_WRITE_FAILED, e);
		}
		readResponse(connection);
	}
}
