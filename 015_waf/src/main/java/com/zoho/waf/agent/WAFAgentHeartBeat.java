/*
 * Holds the state an agent reports in a heartbeat: the synced data version, the agent version, a
 * retry count and an optional control message with its status. The constructor reads these from a
 * DataFormat under the public key constants, and getData writes them back under the same keys into
 * a fresh DataFormat. The agent version, control message and status are written only when
 * non-null, so their absence is kept.
 */
package com.zoho.waf.agent;

import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class WAFAgentHeartBeat {

	public static final String DATA_SYNCED_VERSION="DATA_SYNCED_VERSION";
	public static final String AGENT_VERSION="AGENT_VERSION";
	public static final String HEART_BEAT_RETRY="HEART_BEAT_RETRY";
	public static final String CONTROLMESSAGE_STATUS="CONTROLMESSAGE_STATUS";
	public static final String CONTROLMESSAGE="CONTROLMESSAGE";

	/**
	 * Stays -1 when the constructor gets a null format and no setter runs, and getData writes it
	 * in every case.
	 */
	private long dataVersion = -1;
	private String agentVersion;
	private int retry = 0;
	/**
	 * Boxed so that null can mean no status; the constructor assigns it only when the key is
	 * present.
	 */
	private Boolean controlMessageStatus = null;
	private String controlMessage;

	public WAFAgentHeartBeat(DataFormat format) {
		if(format != null) {
			this.dataVersion=WAFCommonUtil.toLong(format.get(DATA_SYNCED_VERSION));
			this.agentVersion=format.getString(AGENT_VERSION);
			this.retry=WAFCommonUtil.toInt(format.get(HEART_BEAT_RETRY));
			Object commandStatus = format.get(CONTROLMESSAGE_STATUS);
			if(commandStatus != null) {
				this.controlMessageStatus = WAFCommonUtil.toBoolean(commandStatus);
			}
			Object commandMessage = format.get(CONTROLMESSAGE);
			if(commandMessage != null) {
				// The stored value must be a String, or this cast throws ClassCastException.
				this.controlMessage = (String) commandMessage;
			}
		}
	}

	public long getDataSyncedVersion() {
		return dataVersion;
	}

	void setDataSyncedVersion(long agentSyncVersion) {
		this.dataVersion = agentSyncVersion;
	}

	public String getAgentVersion() {
		return this.agentVersion;
	}
	
	public int getRetry() {
		return this.retry;
	}
	
	public void increaseRetry() {
		this.retry++;
	}
	
	public void setRetry(int retry) {
		this.retry=retry;
	}

	void setAgentVersion(String agentSyncVersion) {
		this.agentVersion = agentSyncVersion;
	}

	public void setControlMessageStatus(Boolean commandStatus) {
		this.controlMessageStatus=commandStatus;
	}

	public Boolean getControlMessageStatus() {
		return this.controlMessageStatus;
	}
	
	public void setControlMessage(String commandMessage) {
	    this.controlMessage = commandMessage;
	}

	/**
	 * Clearing both fields makes the next getData call leave out both control keys.
	 */
	public void cleanControlMessageData() {
		this.controlMessage = null;
		this.controlMessageStatus = null;
	}

	public String getControlMessage() {
		return this.controlMessage;
	}

	public DataFormat getData(FormatFactory formatter) {
		DataFormat data=formatter.newInstance();
		data.put(DATA_SYNCED_VERSION, dataVersion);
		if(agentVersion != null) {
			data.put(AGENT_VERSION, agentVersion);
		}
		// The retry count is always written, as 0 when never read or increased.
		data.put(HEART_BEAT_RETRY, retry);
		if(controlMessageStatus != null) {
			data.put(CONTROLMESSAGE_STATUS, controlMessageStatus);
		}
		if(controlMessage != null) {
			data.put(CONTROLMESSAGE, controlMessage);
		}
		return data;
	}
}
