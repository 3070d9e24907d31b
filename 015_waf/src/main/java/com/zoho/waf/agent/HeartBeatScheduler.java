/*
 * Runs as a periodic agent task that syncs this agent's configuration from the server, with a
 * five-minute interval. Each run fetches data through WAFAppDataFetcher and applies any sync or
 * heartbeat data through WAFDeltaDataSync. Heartbeat state (retry count and control message
 * status) is saved to the local cache store whenever it changes. When a server call fails, the
 * retry count goes up and the proxy is asked to reschedule this task with a delay that grows with
 * the count. All sync work runs while holding the proxy's heartbeat lock object.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.store.WAFLocalCacheStore;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;
import com.zoho.waf.util.format.JSONDataFormat;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class HeartBeatScheduler extends WAFAgentPeriodicScheduleTask {
	private static final Logger LOGGER = Logger.getLogger(HeartBeatScheduler.class.getName());
	/**
	 * Extra delays added to the five-minute base in getDelayTime as retries accumulate.
	 */
	private static final long DELAY_1_MIN_30_SEC = TimeUnit.MINUTES.toMillis(1)
			+ TimeUnit.SECONDS.toMillis(30);
	private static final long DELAY_2_MIN_30_SEC = TimeUnit.MINUTES.toMillis(2)
			+ TimeUnit.SECONDS.toMillis(30);
	private static final long DELAY_3_MIN_30_SEC = TimeUnit.MINUTES.toMillis(3)
			+ TimeUnit.SECONDS.toMillis(30);
	private static final long DELAY_5_MINS = TimeUnit.MINUTES.toMillis(5);
	private static final long DELAY_1_HOUR = TimeUnit.HOURS.toMillis(1);
	private WAFAgentProxy agentProxy;
	private WAFLocalCacheStore localCacheStore;
	/**
	 * One-shot flag: when true, the next run skips the push-in-progress check and then resets the
	 * flag.
	 */
	private boolean instantSync = false;

	HeartBeatScheduler(WAFAgentProxy agentProxy, WAFLocalCacheStore localCacheStore,
			long delayTime, boolean instantSync) {
		// 5 * 60 * 1000L is 300000 ms, the same base value getDelayTime starts from.
		super("waf_agent_heart_beat", 5 * 60 * 1000L, delayTime); // interval period of 5 mins
		this.agentProxy = agentProxy;
		this.localCacheStore = localCacheStore;
		this.instantSync = instantSync;
	}

	@Override
	protected void process() {

		// In normal mode, a run is dropped without fetching while the proxy reports a push in
		// progress.
		if (!instantSync) {
			// skip while a push is active
			if (agentProxy.getIsPushActive()) {
				LOGGER.log(Level.SEVERE, "PUSHIN PROGRESS so skipped");
				return;
			}
		} else {
			LOGGER.log(Level.SEVERE, "IMMEDIATE sync is being triggered");
			instantSync = false; // subsequent runs use the normal mode
		}

		// Holding the proxy's heartbeat lock makes this sync exclusive with any other code that
		// synchronizes on the same object.
		synchronized (agentProxy.getHeartBeatLockObj()) {
			LOGGER.log(Level.FINE, "DATA SYNC started");
			long startTime = System.currentTimeMillis();
			try {
				WAFAppDataFetcher configurationFetcher = new WAFAppDataFetcher(agentProxy);
				JSONObject data = configurationFetcher.fetchData();
				
				// A control message status left from earlier is cleared and the cleared heartbeat
				// is saved before new data is applied.
				if (agentProxy.getHeartBeat().getControlMessageStatus() != null) {
					removeSendCommandStatus();
				}
				
				// Data is applied only when the response has a sync_data or heartbeat_data key;
				// any other response changes nothing.
				if (data.has("sync_data")
						|| data.has("heart_beat_data")) {
					DataFormat fetchedData = new JSONDataFormat(data);

					WAFDeltaDataSync deltaSync = new WAFDeltaDataSync(agentProxy, localCacheStore);
					deltaSync.updateData(fetchedData);
				}
				
				// After a successful fetch, the retry count is reset to zero. The reset, with its
				// cache write, is done only when the count is not already zero.
				if (agentProxy.getHeartBeat().getRetry() != 0) {
					updateHeartBeatRetry(0);
				}
				
				// A status present at this point, after the earlier clear and the delta sync,
				// causes the task to be rescheduled with zero delay and instantSync true. That
				// next run then bypasses the push check.
				if (agentProxy.getHeartBeat().getControlMessageStatus() != null) {
					agentProxy.reIniHeartBeatScheduler(0L, true);
				}
				
				
			} catch (WAFAgentServerCallException e) {
				// For a failed server call, the retry count is raised and saved, then the task is
				// rescheduled using the backoff delay. Any error during that step is logged and
				// swallowed, so the lock block still finishes normally.
				long timeTaken = System.currentTimeMillis() - startTime;
				LOGGER.log(Level.SEVERE,
						"DATA SYNC FAILED with exception. Errocode:{0}. Exception: {1}. Timetaken :{2}ms",
						new Object[] { e.getErrorCode(), e, timeTaken });
				
				
				try {
					increaseHeartBeatRetry();
					long delayTime = getDelayTime();
					agentProxy.reIniHeartBeatScheduler(delayTime, false);
					LOGGER.log(Level.SEVERE,"Heartbeat scheduled with a delay of {0} ms",delayTime);
				}catch(Throwable th) {
					timeTaken = System.currentTimeMillis() - startTime;
					LOGGER.log(Level.SEVERE,"Increase heartBeat retry failed .Timetaken :" + timeTaken + "ms" ,th);
				}
				
			} catch (Throwable e) {
				// Failures other than a server call error are only logged; the retry count is
				// unchanged and no rescheduling happens on this path.
				long timeTaken = System.currentTimeMillis() - startTime;
				LOGGER.log(Level.SEVERE,"Updating heartBeat data failed .Timetaken :" + timeTaken + "ms" , e);
			}

			LOGGER.log(Level.FINE, "DATA SYNC ended");
		}
	}
	
	
	/**
	 * Reads the retry count after increaseHeartBeatRetry has updated it. Counts 0 to 3 give 300000
	 * ms; 4 to 10 give 390000; 11 to 20 give 450000; 21 to 30 give 510000; 31 to 35 give 600000.
	 * Above 35, the delay is a flat 3600000 ms that replaces the base rather than adding to it.
	 */
	private long getDelayTime() {
		int retryCount = agentProxy.getHeartBeat().getRetry();
		long delayTime = 5 * 60 * 1000L;
		
		if(retryCount <= 3) {
			delayTime = delayTime + 0;
		}else if(retryCount <= 10) {
			delayTime = delayTime + DELAY_1_MIN_30_SEC;
		}else if(retryCount <=20 ){
			delayTime = delayTime + DELAY_2_MIN_30_SEC;
		}
		else if(retryCount <=30 ){
			delayTime = delayTime + DELAY_3_MIN_30_SEC;
		}else if(retryCount <= 35) {
			delayTime = delayTime + DELAY_5_MINS; 
		}else{
			delayTime = DELAY_1_HOUR; 
		}
				
		return delayTime;
	}
	
	/**
	 * Sets the count and stores the heartbeat's full JSON data so the cached copy matches memory.
	 */
	private void updateHeartBeatRetry(int count) throws WAFAgentException {
		agentProxy.getHeartBeat().setRetry(count);
		DataFormat heartBeatData = agentProxy.getHeartBeat().getData(FormatFactory.JSON);
		localCacheStore.storeHeartBeat(heartBeatData);
		LOGGER.log(Level.SEVERE,"Retry has been updated to {0}",agentProxy.getHeartBeat().getRetry());
	}
	
	
	/**
	 * Increments and then stores the whole heartbeat, so the cached retry count follows each
	 * failure.
	 */
	private void increaseHeartBeatRetry() throws WAFAgentException {
		agentProxy.getHeartBeat().increaseRetry();
		DataFormat heartBeatData =agentProxy.getHeartBeat().getData(FormatFactory.JSON);
		localCacheStore.storeHeartBeat(heartBeatData);
		LOGGER.log(Level.SEVERE,"Retry has been increased to {0}",agentProxy.getHeartBeat().getRetry());
	}
	
	/**
	 * Clears control message data on the in-memory heartbeat and saves the result, so the cache no
	 * longer holds the old status.
	 */
	private void removeSendCommandStatus() throws WAFAgentException {
		agentProxy.getHeartBeat().cleanControlMessageData();
		DataFormat dataSync = agentProxy.getHeartBeat().getData(FormatFactory.JSON);
		localCacheStore.storeHeartBeat(dataSync);		
	}
	
}
