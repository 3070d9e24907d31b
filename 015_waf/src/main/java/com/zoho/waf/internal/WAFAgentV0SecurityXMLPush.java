/*
 * Server post call to the agent heartbeat path that keeps a JSON array of hashes; push runs the
 * call through the inherited doCall and passes on its call and agent exceptions.
 */
package com.zoho.waf.internal;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.call.WAFAgentServerPostCall;
import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.agent.error.WAFAgentException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class WAFAgentV0SecurityXMLPush extends WAFAgentServerPostCall
{
    private JSONArray hashes;
    public WAFAgentV0SecurityXMLPush(WAFAgentProxy agent, JSONArray hashes)
    {
        super(agent, "/waf/agent/v2/heartBeat");
        this.hashes = hashes;
        initBodyParams();
    }
    
    private void initBodyParams() {
        Map<String, String> bodyParamMap = new HashMap<>();
    }

    public void push() throws WAFAgentServerCallException , WAFAgentException
    {
        doCall();
    }
}
