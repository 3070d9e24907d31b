/*
 * Fetches a queued message by id from the proxy message endpoint and keeps the deserialized result
 * in msg, which the caller reads through getMsg. transferData adds MSGID and isProxyMsg to the
 * base parameters and branches on the reply's header status.
 */
package com.zoho.agent.system.task;

import com.adventnet.wms.common.HttpDataWraper;
import com.zoho.agent.framework.ZAClient;
import com.zoho.agent.framework.communication.AbstractAgentDataSender;
import com.zoho.agent.utils.AgentAPI;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentProxyMsgFetcher extends AbstractAgentDataSender {

	private static final Logger LOGGER = Logger.getLogger(AgentProxyMsgFetcher.class.getName());
	private final String msgId;
	private final boolean isProxyMsg;
	
	public boolean isException = false;
	private Hashtable msg;

	public AgentProxyMsgFetcher(String msgId, boolean isProxyMsg) {
		this.url = url + AgentAPI.GET_PROXY_MESSAGE.getUrl();
		this.msgId = msgId;
		this.isProxyMsg = isProxyMsg;
	}

	public Hashtable getMsg() {
		return msg;
	}

	public void setMsg(Hashtable msg) {
		this.msg = msg;
	}

	@Override
	protected void transferData() throws Exception {
		this.paramValues = getProxyMsgParamsMap();
		this.paramValues.put("MSGID", msgId);
		this.paramValues.put("isProxyMsg", isProxyMsg);
		LOGGER.log(Level.INFO, "[ Proxy msg fetcher ] - {0}", this.paramValues);
		// The reply holds RESPONSE_HEADER, a map carrying status, agentKey and error, and
		// RESPONSE_STRING, the serialized message body.
		HashMap headerMap = ZAClient.getInstance().getProxyMsg(this.url, paramValues);
		// A success without agentKey, or any other status, matches no branch. In that case msg
		// keeps its previous value and isException stays false, so callers must check both.
		if (((HashMap) headerMap.get("RESPONSE_HEADER")).get("status").equals("success")
				&& ((HashMap) headerMap.get("RESPONSE_HEADER")).get("agentKey") != null) {
			setMsg((Hashtable) HttpDataWraper.getObject(String.valueOf(headerMap.get("RESPONSE_STRING"))));
			LOGGER.log(Level.INFO, "Msg from Proxy - {0}", getMsg());
		} else if (((HashMap) headerMap.get("RESPONSE_HEADER")).get("status").equals("empty")) {
			LOGGER.log(Level.WARNING, "No Msg available for the msg id  - {0}", msgId);
			this.isException = true;
		}else if(((HashMap) headerMap.get("RESPONSE_HEADER")).get("status").equals("error")) {
			LOGGER.log(Level.WARNING, "Error occurred while fetching msg for the msg id  - {0}", msgId);
			LOGGER.log(Level.WARNING, String.valueOf( ((HashMap) headerMap.get("RESPONSE_HEADER")).get("error")));
			this.isException = true;
		}
	}
}
