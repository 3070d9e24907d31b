/*
 * Reacts to connection lifecycle callbacks from the nio HTTP client by updating the shared agent
 * status and scheduling reconnect attempts. Most failure callbacks first stop any pending
 * reconnect task in DMSReconnect and then go through invokeRetry, which a per-instance flag guards
 * so only the first caller starts a retry. onConnectError and onDisconnect choose a wait before
 * retrying from the stored agent state, and they sleep on the callback's own thread. onResponse
 * and invokeRetry lock the same monitor, so response handling and retry scheduling never overlap
 * on one handler.
 */
package com.zoho.agent.system.dms;

import com.adventnet.wms.nioclient.http.HttpRequestEventListener;
import com.adventnet.wms.nioclient.http.HttpRequestWrapper;
import com.zoho.agent.system.dms.status.AgentStatus;
import com.zoho.agent.system.dms.status.DMSStatusHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DMSEventHandler extends DMSStatusHandler implements HttpRequestEventListener {

  private static final Logger LOGGER = Logger.getLogger(DMSEventHandler.class.getName());

  @Override
  public void onConnectError(HttpRequestWrapper req) {
    LOGGER.log(Level.INFO, "[ WMS ] [ ON CONNECT ERROR ] {0}", req);
    try {
      // The ordinal is stored, so onDisconnect later sees ON_CONNECT_ERROR and skips the immediate
      // retry branch.
      DMSClient.setAgentState(AgentStatus.ON_CONNECT_ERROR.ordinal());
      DMSReconnect.interruptReconnectThread();
      DMSReconnect.setDmsReconnect(null);
      // dmsConnected is cleared in onPingSent, so a ping that got no later confirmation makes this
      // error switch to another domain.
      if (!isDmsConnected()) {
        DMSDomainHandler.getInstance().changeDC();
      }
      //clearing the client to write new request
      DMSClient.getInstance().clearOldSession();
      LOGGER.log(Level.INFO, "[ WMS ] [ RECONNECT THREAD INITIATED] ");
      // Backoff grows by 15 s per call and stops growing once it reaches 60 s: starting from
      // retryTime 0, the waits are 15000, 30000, 45000, then 60000 ms from then on.
      retryOnIncrementalTime(15000, 60000);
    } catch (Exception ex) {
      LOGGER.log(Level.SEVERE, "[ WMS ] [ ERROR DURING ON CONNECT ERROR HANDLING] ");
    }
  }

  @Override
  public void onReadTimeout(HttpRequestWrapper req) {
    LOGGER.log(Level.INFO, "[ WMS ] [ ON READ TIMEOUT ] {0}", req);
    // Stopping the scheduled reconnect first keeps it from opening a second session while this
    // retry runs.
    DMSReconnect.interruptReconnectThread();
    DMSReconnect.setDmsReconnect(null);
    invokeRetry(true);
  }

  @Override
  public void onConnect(HttpRequestWrapper req) {
    LOGGER.log(Level.INFO, "[ WMS ] [ ON CONNECT ] {0}", req);
  }

  @Override
  public void onSubmit(HttpRequestWrapper req) {
    // The submit callback is the only place in this class that marks the agent ACTIVE.
    setAgentState(AgentStatus.ACTIVE.ordinal());
    LOGGER.log(Level.INFO, "[ WMS ] [ ON SUBMIT ] {0}", req);
  }

  @Override
  public void onSubmitError(HttpRequestWrapper req) {
    LOGGER.log(Level.INFO, "[ WMS ] [ ON SUBMIT ERROR ] {0}", req);
    invokeRetry(true);
  }

  @Override
  public void onWriteRefill(HttpRequestWrapper httpRequestWrapper) {
  }

  @Override
  public void onResponse(HttpRequestWrapper req) {

    try {
      synchronized (this) {
        String response = req.getResponse().getResponseString();
        // An empty response is not logged but is still passed to HandleResponse below.
        if (!response.isEmpty()) {
          // mask db password values before logging
          String repLog = response.replaceAll("(\\s*?[^~,]+dbpw[^~,]+\\s*?:\\s*?)[^~,]+,", "$1\"******\"");
          LOGGER.log(Level.INFO, "[ WMS ] [ ON RESPONSE ] RESPONSE : {0} RESPONSE HEADERS {1}", new Object[]{repLog, req.getResponse().getResponseHeaders()});
        }
        DMSClient.getInstance().HandleResponse(response);
      }
    } catch (Exception ex) {
      LOGGER.log(Level.SEVERE, "Exception occurred in onresposne handling", ex);
    }
  }

  @Override
  public void onResponseError(HttpRequestWrapper req) {
    LOGGER.log(Level.INFO, "[ WMS ] [ ON RESPONSE ERROR ] , {0}", req);
    invokeRetry(true);
  }

  @Override
  public void onDisconnect(HttpRequestWrapper req) {
    try {
      LOGGER.log(Level.INFO, "[ WMS ] [ ON DISCONNECT ] {0}", req);
      int agentStatus = DMSClient.getAgentState();
      DMSReconnect.interruptReconnectThread();
      DMSReconnect.setDmsReconnect(null);
      // Disconnects less than 60 s apart are counted as a run: a disconnect 30 s after the
      // previous one adds 1, and one 90 s after it resets the count to 0.
      if ((System.currentTimeMillis() - getLastAgentDisconnectTime()) < 60000) {
        setAgentDisconnectCount(getAgentDisconnectCount() + 1);
      } else {
        setAgentDisconnectCount(0);
      }
      setLastAgentDisconnectTime(System.currentTimeMillis());
      // A pending new-session request bypasses all state-based waits and reconnects at once.
      if (isCreateNewSession()) {
        DMSClient.getInstance().initializeConnectivity();
      } else {
        if (agentStatus == AgentStatus.DOS_TEMP.ordinal()) {
          // Temporary block waits 1 minute and service down waits 5 minutes before the retry, both
          // blocking this callback thread.
          invokeRetryOnTimeInterval(60000);
        } else if (agentStatus == AgentStatus.SERVICE_DOWN.ordinal()) {
          invokeRetryOnTimeInterval(300000);
        } else if (!DMSClient.getInstance().isConnectionActive() && agentStatus != AgentStatus.DOS_PERM.ordinal()
                && agentStatus != AgentStatus.ON_CONNECT_ERROR.ordinal() && agentStatus != AgentStatus.AUTH_FAILED.ordinal() && !isAgentDisconnect()) {
          invokeRetry(false);
        }
      }
      // A set agentDisconnect flag means this disconnect is the old session closing after
      // DMSReconnect opened a new one, so the flag is cleared and no retry is made.
      if (isAgentDisconnect() && agentStatus != AgentStatus.DOS_PERM.ordinal() && agentStatus != AgentStatus.ON_CONNECT_ERROR.ordinal() && agentStatus != AgentStatus.AUTH_FAILED.ordinal()) {
        LOGGER.log(Level.INFO, "[ WMS ] [ CLOSING ] [ OLDER SESSION ] ");
        setAgentDisconnect(false);
      }
    } catch (Exception ex) {
      LOGGER.log(Level.SEVERE, "[ WMS ] [ ERROR DURING ON DISCONNECT] ");
    }
  }

  @Override
  public void onPingSent(HttpRequestWrapper httpRequestWrapper) {

    LOGGER.log(Level.INFO, "[ WMS ] [ PING ] [ SEND ] ");
    setDmsConnected(false);
  }

  @Override
  public void onPongReceived(HttpRequestWrapper httpRequestWrapper, byte[] bytes) {

    try {
      LOGGER.log(Level.INFO, "[ WMS ] [ PONG ] [ RECEIVED ] ");
      DMSClient.getInstance().handlePongResponse();
    } catch (Exception ex) {
      LOGGER.log(Level.INFO, "[ WMS ] [ ERROR ] [ OCCURED ] [ PONG RESPONSE HANDLER ] ");
    }
  }

  /**
   * While retryInvoked is true, later calls only log, so concurrent failure callbacks start at
   * most one retry through this handler. true selects DMSClient.handleDisconnect and false selects
   * handleDisconnectWithOutDelay.
   */
  private void invokeRetry(boolean delay) {
    try {
      synchronized (this) {
        if (!isRetryInvoked()) {
          LOGGER.log(Level.INFO, "[ WMS ] [ INVOKING RETRY REQUEST ] ");
          if (delay) {
            DMSClient.handleDisconnect();
          } else {
            DMSClient.handleDisconnectWithOutDelay();
          }
          setRetryInvoked(true);
          LOGGER.log(Level.INFO, "[ WMS ] [ INVOKING RETRY REQUEST FLAG SET TO TRUE] ");

        } else {
          LOGGER.log(Level.INFO, "[ WMS ] [ INVOKING RETRY ] [ ALREADY INITIALED ] ");
        }
      }
    } catch (Exception ex) {
      LOGGER.log(Level.SEVERE, "[ WMS ] [ INVOKING RETRY REQUEST ] [ ERROR ] ", ex);
    }
  }

  private void invokeRetryOnTimeInterval(long milliSec) {
    try {
      Thread.sleep(milliSec);
      invokeRetry(false);
    } catch (Exception ex) {
      LOGGER.log(Level.SEVERE, "[ WMS ] [ INVOKING RETRY REQUEST ] [ ERROR ] ", ex);
    }
  }

  /**
   * Adds incMilliSec to the shared retryTime only while it is below incTill, then sleeps that long
   * before retrying without further delay.
   */
  public void retryOnIncrementalTime(int incMilliSec, int incTill) {

    int retryTime = getRetryTime();

    if (incTill > retryTime) {
      retryTime = retryTime + incMilliSec;
      setRetryTime(retryTime);
    }
    invokeRetryOnTimeInterval(retryTime);
  }
}
