/*
 * Reports agent status to the server and acts on the reply. It runs any tasks sent back, shuts the
 * agent down on auth or permission failure states or after repeated missing keys, and restarts an
 * agent whose DMS pongs have stopped. While the DMS connection is active, most calls only ping the
 * server, and the full check runs on one call in six.
 */
package com.zoho.agent.system.task;

import com.adventnet.wms.common.HttpDataWraper;
import com.zoho.agent.framework.AgentNormTaskExecutor;
import com.zoho.agent.framework.AgentTaskExecutor;
import com.zoho.agent.framework.ZAClient;
import com.zoho.agent.framework.communication.AbstractAgentDataSender;
import com.zoho.agent.system.dms.DMSClient;
import com.zoho.agent.system.dms.status.AgentStatus;
import com.zoho.agent.system.dms.status.DMSStatusHandler;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.utils.AgentAPI;
import com.zoho.agent.utils.AgentUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentStatusCheck extends AbstractAgentDataSender {

	private static final Logger LOGGER = Logger.getLogger(AgentStatusCheck.class.getName());
	/**
	 * Shared by all instances. It is advanced only while the DMS connection is active, because the
	 * short-circuit in transferData skips the increment when the connection is down.
	 */
	private static byte statusCount = 0;
	
	private final long minTimeBeforeTS;
	private final long maxTimeBeforeTS;
	private final long maxSleepBeforeTSRestart;
	private final boolean enableAgentTSRestart;
	
	private int failureCount = 0;

	public AgentStatusCheck() {
		this.url = url + AgentAPI.AGENT_STATUS_CHECK.getUrl();
		// These values are minutes converted to milliseconds: the default 10 gives 600000 ms. The
		// sleep value stays in seconds, one per loop step.
		this.minTimeBeforeTS = Long.parseLong(AgentConfigCache.getConfigProperty("MIN_TIME_BEFORE_TROUBLESHOOTING_RESTART", "10")) * 60 * 1000;
		this.maxTimeBeforeTS = Long.parseLong(AgentConfigCache.getConfigProperty("MAX_TIME_BEFORE_TROUBLESHOOTING_RESTART", "60")) * 60 * 1000;
		this.maxSleepBeforeTSRestart = Long.parseLong(AgentConfigCache.getConfigProperty("AGENT_SLEEP_FOR_TROUBLESHOOTING_RESTART", "30"));
		this.enableAgentTSRestart =Boolean.parseBoolean( AgentConfigCache.getConfigProperty("AGENT_ENABLE_TROUBLESHOOTING_RESTART", "true"));
	}

	/**
	 * Deserializes the body into a list and hands each element, cast to Hashtable, to
	 * AgentTaskExecutor.handleWmsEvent in list order.
	 */
	public static void processTask(String rspDataString) {
		LOGGER.log(Level.INFO, "processing task for config data receiver or status check");
		ArrayList response = (ArrayList) HttpDataWraper.getObject(rspDataString);
		response.forEach(msg -> AgentTaskExecutor.handleWmsEvent((Hashtable) msg));
	}

	@Override
	protected void transferData() throws Exception {
		// Example with an active connection: counter values 0 and 6 run the full check, and values
		// 1 to 5 only ping.
		if(!DMSClient.getInstance().isConnectionActive() || statusCount++ % 6 == 0){
			this.paramValues = getZRAgentStatusCheckParamsMap();
			HashMap resMap = ZAClient.getInstance().agentStatusCheck(this.url, paramValues);
			HashMap headerMap = (HashMap) resMap.get("RESPONSE_HEADER");
			String agentUid = (String) headerMap.get("agentKey");
			if (agentUid != null) {
				LOGGER.log(Level.INFO, "[ STATUS ] [ Agent Status successfully updated ]");
				failureCount = 0;
				DMSStatusHandler.setLastStatusCheckTime(System.currentTimeMillis());
				String rspDataString = (String) resMap.get("RESPONSE_STRING");
				if (headerMap.get("AGENT_TASK_AVALABLE") != null && headerMap.get("AGENT_TASK_AVALABLE").equals("true")) {
					processTask(rspDataString);
				}
				if(DMSClient.getAgentState() == AgentStatus.AUTH_FAILED.ordinal() ||  DMSClient.getAgentState() == AgentStatus.DOS_PERM.ordinal()) {
					DMSClient.getInstance().shutDownAgentInFailure();
				}
				if (enableAgentTSRestart) {
					agentTroubleShootingRestart();
				}
			} else {
				// Counts consecutive failures on this instance. A success resets it, and the sixth
				// failure in a row shuts the agent down.
				failureCount++;
				LOGGER.log(Level.WARNING, "[ STATUS ] [ FAILED ] agentuid is NULL");
				if(failureCount > 5) {
					LOGGER.log(Level.WARNING, "[ STATUS ] [ FAILED ] retry limit has exceeded. Going to shutdown the agent");
					AgentUtils.shutDownAgentOnError();
				}
			}
		}else {
			DMSClient.getInstance().pingServer();
			DMSStatusHandler.setLastStatusCheckTime(System.currentTimeMillis());
		}
	}
	
	private void agentTroubleShootingRestart() throws InterruptedException {
		long timeDiffForLastPong = System.currentTimeMillis() - DMSStatusHandler.getLastPongTime() ;
		// Example with defaults: a pong 20 minutes ago with two active tasks puts the restart on
		// hold. At 70 minutes, or with no active tasks, DMS is paused, a 30-second countdown runs,
		// and the agent restarts.
		if(timeDiffForLastPong >= minTimeBeforeTS) {
			long activeTaskCount = AgentNormTaskExecutor.getActiveTaskCount() + AgentTaskExecutor.getActiveTaskCount();
			if(activeTaskCount != 0 && timeDiffForLastPong < maxTimeBeforeTS) {
				LOGGER.log(Level.WARNING, "[ ZRAgent Inactive restart ] [ On Hold ] active task running :: {0}", activeTaskCount);
			}else {
				DMSClient.setPauseDMSConnectivity(true);
				for (long i = 0; i < maxSleepBeforeTSRestart; i++) {
					LOGGER.log(Level.WARNING, "Agent will be restarted in :: {0} secs", maxSleepBeforeTSRestart - i);
					Thread.sleep(1000);
				}
				LOGGER.log(Level.WARNING, "[ ZRAgent Inactive restart ] [ Invoked ]");
				AgentUtils.restartAgent(false);
			}
		}
	}
}
