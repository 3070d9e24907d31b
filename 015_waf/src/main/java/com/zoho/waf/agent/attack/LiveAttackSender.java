/*
 * Posts a batch of live attacks to /waf/agent/liveAttack as a JSON array, with the portal ID, app
 * ID and agent IP as query parameters. send prepares the headers and parameters, then doCall
 * performs the request; writeBody is the override that streams the body.
 */
package com.zoho.waf.agent.attack;

import com.zoho.waf.agent.WAFAgent;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.call.WAFAgentServerPostCall;
import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.util.constant.CommonConstant;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.FormatFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collection;

import org.json.JSONObject;
import org.json.JSONWriter;

public class LiveAttackSender extends WAFAgentServerPostCall {

    private final Collection<LiveAttack> liveAttacks;

    public LiveAttackSender(WAFAgentProxy agent, Collection<LiveAttack> liveAttacks) {
        super(agent, "/waf/agent/liveAttack");
        this.liveAttacks = liveAttacks;
    }

    private void initHeaders() {
        addJsonRequestContentTypeHeader();
    }

    private void initParams() {
        addPortalIdToQueryParam();
        addAppIdToQueryParam();
        WAFAgent agent = getAgentProxy().getWAFAgent();
        addQueryParam("agentIP", agent.getIp());
    }

    @Override
    protected void writeBody(OutputStream os) throws IOException, GeneralException {
        // Encodes with CommonConstant.STD_CHARSET; the writer wraps os but does not close it, so
        // the stream stays open for its owner.
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(os, CommonConstant.STD_CHARSET);
        JSONWriter jsonWriter = new JSONWriter(outputStreamWriter);

        jsonWriter.array();

        // Each element is the attack's JSON record, so any field that LiveAttack.getData leaves
        // out is absent here too; an empty collection writes [].
        for(LiveAttack liveAttack : liveAttacks) {
            JSONObject liveAttackObj = (JSONObject)liveAttack.getData(FormatFactory.JSON).getOriginal();
            jsonWriter.value(liveAttackObj);
        }
        jsonWriter.endArray();
        // Flushing pushes text held in the writer's encoder buffer into os; without it the array
        // could be cut short.
        outputStreamWriter.flush();
    }

    public void send() throws IOException, WAFAgentServerCallException, WAFAgentException {
        // Headers and query parameters must be set before doCall sends the request.
        initHeaders();
        initParams();
        doCall();
    }
}
