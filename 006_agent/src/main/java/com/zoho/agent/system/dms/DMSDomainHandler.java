/*
 * Reads the DMS domain configuration, a JSON array of objects whose primarydc and secondarydc
 * fields name other keys of the same object that hold host names, and copies the chosen host into
 * AgentConstants. DMSClient uses setDmsDomain and setBothDCDmsDomain to pick its server and its
 * list of TLS domains. changeDC stays on or returns to the primary DC, counting attempts, until
 * the count reaches 4 while on primary; from then on it alternates secondary and primary on each
 * call until the count is reset, which DMSClient does on success.
 */
package com.zoho.agent.system.dms;

import com.zoho.agent.system.dms.status.DMSStatusHandler;
import com.zoho.agent.utils.AgentConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DMSDomainHandler extends DMSStatusHandler {

    private static final Logger LOGGER = Logger.getLogger(DMSDomainHandler.class.getName());

    private static DMSDomainHandler dmsDomainHandler;

    public static DMSDomainHandler getInstance() {
        if (dmsDomainHandler == null) {
            dmsDomainHandler = new DMSDomainHandler();
        }
        return dmsDomainHandler;
    }

    private void connectToPrimaryDomain() throws JSONException {
        setDmsDomain("primarydc");
    }

    /**
     * connects EC agent with primary/secondary domain based on dcType
     *
     * @param domainDc
     * @throws JSONException
     */
    void setDmsDomain(String domainDc) throws JSONException {
        // Each entry's domainDc field names the key whose value is the host. For example,
        // {"primarydc":"p","p":"host1"} with domainDc "primarydc" sets the WMS server to host1.
        // With several entries the last one wins, and a missing key throws JSONException.
        JSONArray dmsDomain = new JSONArray(AgentConstants.getDmsDomain());
        LOGGER.log(Level.INFO ,"DMS domains :: {0}" , AgentConstants.getDmsDomain() );
        for (int i = 0; i < dmsDomain.length(); i++) {
            JSONObject domainObject = (JSONObject) dmsDomain.get(i);
            String domainKey = domainObject.getString(domainDc);
            AgentConstants.setWmsSERVER(domainObject.getString(domainKey));
            LOGGER.log(Level.INFO ,"Domain for {0} is : {1}" , new Object[]{domainDc, AgentConstants.getWmsServer()});
        }
    }

    /**
     * Stores "primaryHost,secondaryHost" for DMSClient.getValidDomains; as in setDmsDomain, a
     * later array entry overwrites an earlier one.
     */
    void setBothDCDmsDomain() throws JSONException {
        JSONArray dmsDomain = new JSONArray(AgentConstants.getDmsDomain());
        for (int i = 0; i < dmsDomain.length(); i++) {
            JSONObject domainObject = (JSONObject) dmsDomain.get(i);
            String primaryDomainKey = domainObject.getString("primarydc");
            String secondaryDomainKey = domainObject.getString("secondarydc");
            AgentConstants.setDmsBothDomain(domainObject.getString(primaryDomainKey)+","+domainObject.getString(secondaryDomainKey));
            LOGGER.log(Level.INFO ,"Domain for wms : {0}" , AgentConstants.getDmsBothDomains());
        }
    }


    /**
     * Reads only the first entry; any exception, including an unset domain configuration, is
     * logged and gives null.
     */
    public String getDMSPrimaryDomain() {

        try {
            JSONArray dmsDomain = new JSONArray(AgentConstants.getDmsDomain());
            JSONObject domainObject = (JSONObject) dmsDomain.get(0);
            return domainObject.getString(domainObject.getString("primarydc"));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error occurred while fetching primary domain - {0}", ex.getMessage());
        }
        return null;
    }

    private void connectToSecondaryDomain() throws JSONException {
        setDmsDomain("secondarydc");
    }

    //Switches connection from primary to secondary DC and vice versa
    void changeDC() throws JSONException {
        if (AgentConstants.getDmsDomain() != null) {
            LOGGER.log(Level.INFO ,"Change DC Action is called");
            // Leave primary only after at least 4 counted primary attempts. Each return to primary
            // increments the count, which is why later calls alternate until a success resets it.
            if (isPrimaryDC() && getPrimaryDCRetryCount() >= 4 ) {
                LOGGER.log(Level.INFO ,"Connecting to secondary DC.");
                setPrimaryDC(false);
                connectToSecondaryDomain();
            } else {
                LOGGER.log(Level.INFO ,"Connecting to primary DC. " );
                setPrimaryDC(true);
                connectToPrimaryDomain();
                setPrimaryDCRetryCount(getPrimaryDCRetryCount() + 1);
            }
        }
    }

}
