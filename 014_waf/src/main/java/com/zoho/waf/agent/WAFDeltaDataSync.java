/*
 * Applies a batch of incremental configuration records to listeners and saves how far the batch
 * got. The constructor starts from the proxy's synced version. updateData first clears the stored
 * version in the local cache, then passes each record in order to ConfigurationListenerManager,
 * taking that record's version as it goes. In a finally block it writes the last version reached
 * to both the proxy and the cache. As a result, while a batch is being applied, the cache holds no
 * synced version.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.listener.ConfigurationListenerManager;
import com.zoho.waf.agent.store.WAFLocalCacheStore;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Used to update the incremental changes in the data to the required type.
 */
public class WAFDeltaDataSync {

    private static final Logger LOGGER = Logger.getLogger(WAFDeltaDataSync.class.getName());

    /**
     * Last version reached. It starts at the proxy's synced version and is replaced by the version
     * of each record that updateData processes.
     */
    private long version;
    private WAFLocalCacheStore localCacheStore;
    private WAFAgentProxy agentProxy;

    public WAFDeltaDataSync(WAFAgentProxy agentProxy, WAFLocalCacheStore localCacheStore){
        this.localCacheStore = localCacheStore;
        this.agentProxy = agentProxy;
        version = agentProxy.getdataSync().getDataSyncedVersion();
    }

    public void updateData(Collection<DataFormat> dataObj){
    	try {
            // A null or empty batch skips processing, but the finally block still stores the
            // current version again.
            if(dataObj != null && !dataObj.isEmpty()) {
            	removeVersion();
                for(DataFormat data : dataObj) {
                	JSONObject jsonObj = (JSONObject) data.getOriginal();
                	// A record without a numeric "version" makes getLong throw, which ends the
                	// loop. The version then stays at that of the last record handled and is saved
                	// in finally.
                	long itemVersion = jsonObj.getLong("version");
                    // A refusal by the listeners is only logged. The version still moves to this
                    // record's value, so the saved version passes it.
                    if(!ConfigurationListenerManager.notifyData(jsonObj)) {
                    	LOGGER.log(Level.SEVERE, "AGENT SKIPPED VERSION {0}.Data:{1}", new Object[]{itemVersion,data});
                   	}
                    version = itemVersion;
                }
            }
        } catch(Exception e) {
    		LOGGER.log(Level.SEVERE, "Agent sync failed with error: {0}", e.toString());
        } 
        catch (Throwable t){
        	LOGGER.log(Level.SEVERE, "Agent sync failed with exception: {0}", t.toString());
        } finally {
        	try {			
        		// Runs after both success and failure, so the cache always ends with a version
        		// set, even when the batch stopped partway through.
        		updateVersion(version);
			} catch (WAFAgentException e) {
				LOGGER.log(Level.SEVERE, "Agent sync failed with WAFAgentException: {0}", e.toString());
			}
		}        
    }

   
    /**
     * Sets DATA_SYNCED_VERSION to null in the serialized sync state and stores that, before any
     * record is applied.
     */
    private void removeVersion() throws WAFAgentException{
    	DataFormat dataSync = agentProxy.getdataSync().getData(FormatFactory.JSON);
    	dataSync.put("DATA_SYNCED_VERSION", null);
    	localCacheStore.storeDataSync(dataSync);	    	
    }
    
    /**
     * Updates the proxy first and serializes it afterwards, so the cached copy carries the new
     * version.
     */
    private void updateVersion(long version) throws WAFAgentException{
    	agentProxy.getdataSync().setDataSyncedVersion(version);
    	DataFormat dataSync = agentProxy.getdataSync().getData(FormatFactory.JSON);
    	localCacheStore.storeDataSync(dataSync);	    	
    }
}
