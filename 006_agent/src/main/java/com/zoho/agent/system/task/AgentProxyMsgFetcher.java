/*
 * Fetches one proxied message by id from the server and keeps it for the caller. transferData
 * sends the id with the proxy message parameters and then reads the response status. A success
 * status with an agentKey stores the decoded message, while an empty or error status sets
 * isException.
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
 public boolean isException = false;
 private Hashtable msg;

    public AgentProxyMsgFetcher(String msgId) {
        url = url + AgentAPI.GET_PROXY_MESSAGE.getUrl();
        this.msgId = msgId;
    }

    public Hashtable getMsg() {
        return msg;
    }

    public void setMsg(Hashtable msg) {
        this.msg = msg;
    }

    @Override
    protected void transferData() throws Exception {
        paramValues = getProxyMsgParamsMap();
        paramValues.put("MSGID",msgId); //No i18n
        LOGGER.log(Level.INFO, "[ Proxy msg fetcher ] - {0}",paramValues);
            HashMap headerMap = ZAClient.getInstance().getProxyMsg(url, paramValues, headersPair);
            // Needs both a success status and a non-null agentKey; success without agentKey, or
            // any unlisted status, leaves msg unchanged and isException false.
            if (((HashMap) headerMap.get("RESPONSE_HEADER")).get("status").equals("success") && ((HashMap) headerMap.get("RESPONSE_HEADER")).get("agentKey") != null ) { //No i18n
                // The RESPONSE_STRING body is decoded by HttpDataWraper.getObject and cast to
                // Hashtable, which throws ClassCastException if another type comes back.
                setMsg((Hashtable)HttpDataWraper.getObject(String.valueOf(headerMap.get("RESPONSE_STRING"))));
                LOGGER.log(Level.INFO, "Msg from Proxy - {0}",getMsg());
            }  else if (((HashMap) headerMap.get("RESPONSE_HEADER")).get("status").equals("empty")){ //No i18n
                LOGGER.log(Level.WARNING, "No Msg available for the msg id  - {0}",msgId);
                isException = true;
            } 
            else if (((HashMap) headerMap.get("RESPONSE_HEADER")).get("status").equals("error")){ //No i18n
                LOGGER.log(Level.WARNING, "Error occurred while fetching msg for the msg id  - {0}",msgId);
                LOGGER.log(Level.WARNING, String.valueOf(((HashMap) headerMap.get("RESPONSE_HEADER")).get("error")));
                isException = true;
            }
    }
    
}
