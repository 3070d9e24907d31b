/*
 * Checks in with the server on a repeating schedule. A full status request is sent when the DMS
 * connection is down, or on every sixth run while it is up; the other runs only ping over DMS.
 * Both paths record the time of the check. A successful response hands any returned tasks to
 * processTask and shuts the agent down if the DMS state is AUTH_FAILED or DOS_PERM. More than five
 * failed responses in a row shut the agent down.
 */
package com.zoho.agent.system.task;

import com.adventnet.wms.common.HttpDataWraper;
import com.zoho.agent.framework.AgentTaskExecutor;
import com.zoho.agent.framework.ZAClient;
import com.zoho.agent.framework.communication.AbstractAgentDataSender;
import com.zoho.agent.system.dms.DMSClient;
import com.zoho.agent.system.dms.status.AgentStatus;
import com.zoho.agent.system.dms.status.DMSStatusHandler;
import com.zoho.agent.utils.AgentAPI;
import com.zoho.agent.utils.AgentUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentStatusCheck extends AbstractAgentDataSender {
	private final static Logger LOGGER = Logger.getLogger(AgentStatusCheck.class.getName());
	/**
	 * Static, so all instances share the run counter. It is a byte: after 127 it wraps to -128,
	 * and negative multiples of 6 still leave remainder 0.
	 */
	private static byte statusCount = 0;
	/**
	 * Per instance. Counts consecutive responses that had no agentKey, and is reset to 0 by any
	 * response that had one.
	 */
	private int failureCount = 0;

	public AgentStatusCheck() {
		url = url + AgentAPI.AGENT_STATUS_CHECK.getUrl();
	}

	/**
	 * The string is turned into a list by HttpDataWraper. Each element is cast to a Hashtable and
	 * passed, in list order, to AgentTaskExecutor.handleWmsEvent. ConfigDataReceiver also calls
	 * this for tasks that come with the configuration.
	 */
	public static void processTask(String rspDataString) {
		LOGGER.log(Level.INFO, "processing task for config data receiver or status check");
		ArrayList response = (ArrayList) HttpDataWraper.getObject(rspDataString);
		response.forEach(msg -> {
			AgentTaskExecutor.handleWmsEvent((Hashtable) msg);
		});
	}

	@Override
	protected void transferData() throws Exception {
		// Short-circuit: the counter only advances while the connection is active. With the
		// counter at 0, this run does a full check and leaves it at 1; values 1 to 5 only ping,
		// and 6 does a full check again.
		if (!DMSClient.getInstance().isConnectionActive() || statusCount++ % 6 == 0) {
			paramValues = getZRAgentStatusCheckParamsMap();
			HashMap resMap = ZAClient.getInstance().agentStatusCheck(url, paramValues, headersPair);
			HashMap headerMap = (HashMap) resMap.get("RESPONSE_HEADER");
			String agentUid = (String) headerMap.get("agentKey");
			if (agentUid != null) {
				LOGGER.log(Level.INFO, "Agent Status successfully updated");
				failureCount = 0;
				DMSStatusHandler.setLastStatusCheckTime(System.currentTimeMillis());
				String rspDataString = (String) resMap.get("RESPONSE_STRING");
				if (headerMap.get("AGENT_TASK_AVALABLE") != null
						&& headerMap.get("AGENT_TASK_AVALABLE").equals("true")) {
					processTask(rspDataString);
				}
				// Runs after tasks are dispatched, so the tasks in this response are handled
				// before any shutdown.
				if(DMSClient.getAgentState() == AgentStatus.AUTH_FAILED.ordinal() || DMSClient.getAgentState() == AgentStatus.DOS_PERM.ordinal() ) {
					DMSClient.getInstance().shutDownAgentInFailure();
				}
			} else {
				failureCount++;
				LOGGER.log(Level.WARNING, "[ ZRAgent Status Check ] [ FAILED ] agentuid is NULL");
				// The sixth consecutive failure is the first one that gets past this check and
				// shuts the agent down.
				if (failureCount > 5) {
					LOGGER.log(Level.WARNING,
							"[ ZRAgent Status Check ] [ FAILED ] retry limit has exceeded. Going to shutdown the agent");
					AgentUtils.shutDownAgentOnError();
				}
			}
		} else {
			DMSClient.getInstance().pingServer();
			DMSStatusHandler.setLastStatusCheckTime(System.currentTimeMillis());
		}
	}
}
