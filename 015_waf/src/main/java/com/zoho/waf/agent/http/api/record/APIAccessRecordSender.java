/*
 * Sends one locally stored API-record file to the server endpoint "/waf/agent/api/accessRecord" as
 * a POST call. send sets the JSON content-type header, adds the portal id and appId query
 * parameters, then calls doCall. writeBody supplies the request body by copying the file's bytes
 * unchanged into the output stream. Each sender is built for a single file by
 * APIAccessRecordNotifier.
 */
package com.zoho.waf.agent.http.api.record;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.agent.call.WAFAgentServerPostCall;
import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.core.util.StreamUtil;
import com.zoho.waf.util.error.GeneralException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APIAccessRecordSender extends WAFAgentServerPostCall {

    private static final Logger LOGGER = Logger.getLogger(APIAccessRecordSender.class.getName());

    private WAFApp wafApp;
    private File apiRecord;

    public APIAccessRecordSender(WAFAgentProxy agent, WAFApp wafApp, File apiRecord) {
        super(agent, "/waf/agent/api/accessRecord");
        this.wafApp = wafApp;
        this.apiRecord = apiRecord;
    }

    private void initHeaders() {
        addJsonRequestContentTypeHeader();
    }

    private void initParams() {
        super.addPortalIdToQueryParam();
        super.addQueryParam("appId", String.valueOf(wafApp.getAppAutoId()));
    }

    @Override
    protected void writeBody(OutputStream os) throws IOException, GeneralException {
        try (FileInputStream stream = new FileInputStream(apiRecord)) {
            StreamUtil.copy(stream, os);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable To Write in Outputstream. Exception Message : {0}", e.getMessage());
        }
    }

    /**
     * Headers and parameters are set before doCall because they must already be in place when the
     * request is made.
     */
    public void send() throws WAFAgentServerCallException, FileNotFoundException {
        initHeaders();
        initParams();
        doCall();
    }
}
