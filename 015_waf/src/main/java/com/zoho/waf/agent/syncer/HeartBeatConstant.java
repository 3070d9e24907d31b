/*
 * Defines fixed lowercase string keys named for heartbeat and sync data, full data, data version
 * and agent version.
 */
package com.zoho.waf.agent.syncer;

public class HeartBeatConstant {
	public static final String DATA = "data";
	public static final String SYNC_DATA = "sync_data";
	public static final String FULL_DATA = "full_data";
	public static final String VERSION = "version";
	public static final String AGENT_VERSION = "agent_version";
	public static final String HEART_BEAT_DATA = "heart_beat_data";
}
