/*
 * Applies an incremental sync response to the agent: each item in the sync_data list goes in order
 * to ConfigurationListenerManager.notifyData, and the data-synced version on the agent's heart
 * beat advances as items are processed. The heart beat, reached through the agent proxy, is shared
 * state. Every change to it is followed by writing its JSON form to the local cache store, so the
 * cache mirrors the in-memory version, control message and agent version. After the sync items,
 * the heart_beat_data child is checked for a changed agent version.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.listener.ConfigType;
import com.zoho.waf.agent.listener.ConfigurationListenerManager;
import com.zoho.waf.agent.store.WAFLocalCacheStore;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * {@code WAFDeltaDataSync} Class is used to update the Data as per the given input data.
 * 
 *
 */
public class WAFDeltaDataSync {
	private static final Logger LOGGER = Logger.getLogger(WAFDeltaDataSync.class.getName());

	private WAFLocalCacheStore localCacheStore;
	private WAFAgentProxy agentProxy;
	/**
	 * Last synced version. It starts from the heart beat's stored value, moves forward as items
	 * are applied, and is written back at the end of the sync block in updateData.
	 */
	private long version;

	public WAFDeltaDataSync(WAFAgentProxy agentProxy, WAFLocalCacheStore localCacheStore) {
		this.localCacheStore = localCacheStore;
		this.agentProxy = agentProxy;
		this.version = agentProxy.getHeartBeat().getDataSyncedVersion();
	}

	/**
	 * Sync items are handled first and the heart beat block second. The heart beat check runs even
	 * when sync_data is missing or empty.
	 */
	public void updateData(DataFormat fetchedData) {
		Collection<DataFormat> dataObj = fetchedData.getAllChildAsFormat("sync_data");

		if (dataObj != null && !dataObj.isEmpty()) {
			try {
				// Clears DATA_SYNCED_VERSION in the cached heart beat before any item is applied.
				// The finally block writes the reached version back once the loop ends or fails.
				removeVersion();
				for (DataFormat data : dataObj) {
					JSONObject jsonObj = (JSONObject) data.getOriginal();
					// An item without its own version keeps the current one. Example: starting at
					// 4 with items versioned 5, none and 7, the field goes to 5, then stays 5,
					// then becomes 7.
					long itemVersion = version;
					if (jsonObj.has("version")) {
						itemVersion = jsonObj.getLong("version");
					} else {
						// Only unversioned items keyed CONTROL_MESSAGE set the control message.
						// The message is taken from the command of the first element of their data
						// array, and its status is marked true.
						if (ConfigType.CONTROL_MESSAGE.name().equals(jsonObj.optString("key"))) {
							String controlMessage = getMessage(jsonObj.optJSONArray("data"));
							setControlMessage(true, controlMessage);
						}
					}

					// A false result is logged and the control message status is set to false, but
					// the version still advances past the item.
					if (ConfigurationListenerManager.notifyData(jsonObj) == false) {
						// Local copy used only for the log; optLong gives 0 when the item has no
						// version.
						long version = jsonObj.optLong("version");
						LOGGER.log(Level.SEVERE, "AGENT SKIPPED VERSION {0}.Data:{1}", new Object[] { version, jsonObj });
						setControlMessageStatusStatus(false);
					}
					// Runs only after notifyData returns, so an exception on an item leaves the
					// version at the last item that completed.
					version = itemVersion;
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Agent sync failed with error: {0}", e.toString());
			} catch (Throwable t) {
				LOGGER.log(Level.SEVERE, "Agent sync failed with exception: {0}", t.toString());
			} finally {
				try {
					// Stores whatever version was reached, even after an exception, replacing the
					// value cleared by removeVersion.
					updateVersion(version);
				} catch (WAFAgentException e) {
					LOGGER.log(Level.SEVERE, "Agent sync failed with WAFAgentException: {0}", e.toString());
				}
			}
		}

		DataFormat heartBeatData = fetchedData.getFirstChildAsFormat("heart_beat_data");
		if (heartBeatData != null) {
			Object agentVersion = heartBeatData.get("AGENT_VERSION");
			// Updates only when the server sends a value that differs by equals from the current
			// agent version.
			if (agentVersion != null && !agentVersion.equals(agentProxy.getHeartBeat().getAgentVersion())) {
				LOGGER.log(Level.SEVERE, "Agent version updated from {0} to {1}", new Object[] {
						agentProxy.getHeartBeat().getAgentVersion(), agentVersion });
				updateAgentVersion(agentVersion);
			}
		}

	}

	private void updateAgentVersion(Object agentVersion) {
		agentProxy.getHeartBeat().setAgentVersion((String) agentVersion);
		DataFormat dataSync = agentProxy.getHeartBeat().getData(FormatFactory.JSON);
		try {
			localCacheStore.storeHeartBeat(dataSync);
		} catch (WAFAgentException e) {
			LOGGER.log(Level.SEVERE, "Milestone update in file failed with exception WAFAgentException: {0}", e);
		}
	}

	private void setControlMessage(boolean status, String controlMessage) throws WAFAgentException {
		agentProxy.getHeartBeat().setControlMessage(controlMessage);
		setControlMessageStatusStatus(status);
	}

	private String getMessage(JSONArray arrData) {
		// Only the first element is read. Returns null when that element is not a JSON object;
		// optString gives an empty string when command is absent.
		JSONObject obj = arrData.optJSONObject(0);
		if (obj != null) {
			return obj.optString("command");
		}
		return null;
	}

	private void removeVersion() throws WAFAgentException {
		DataFormat dataSync = agentProxy.getHeartBeat().getData(FormatFactory.JSON);
		dataSync.put("DATA_SYNCED_VERSION", null);
		localCacheStore.storeHeartBeat(dataSync);
	}

	private void setControlMessageStatusStatus(Boolean status) throws WAFAgentException {
		agentProxy.getHeartBeat().setControlMessageStatus(status);
		DataFormat dataSync = agentProxy.getHeartBeat().getData(FormatFactory.JSON);
		localCacheStore.storeHeartBeat(dataSync);
	}

	private void updateVersion(long version) throws WAFAgentException {
		agentProxy.getHeartBeat().setDataSyncedVersion(version);
		DataFormat dataSync = agentProxy.getHeartBeat().getData(FormatFactory.JSON);
		localCacheStore.storeHeartBeat(dataSync);
	}
}
