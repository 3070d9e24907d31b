/*
 * Holds the agent's connection status as static fields shared by every subclass instance and by
 * static callers such as DMSReconnect. The one exception is retryInvoked, which belongs to each
 * handler instance, so each DMSEventHandler tracks its own retry. The accessors do no locking or
 * validation. The static initialiser sets the three timestamps to class-load time so that the
 * first elapsed-time check measures from startup rather than from zero.
 */
package com.zoho.agent.system.dms.status;

public abstract class DMSStatusHandler {

  /**
   * Current backoff in milliseconds, starting at 0 and grown by retryOnIncrementalTime.
   */
  private static int retryTime;
  private static boolean dmsConnected;
  private static int primaryDCRetryCount;
  /**
   * Holds an AgentStatus ordinal rather than the enum itself.
   */
  private static int agentState;
  private static boolean primaryDC;
  /**
   * Set after a deliberate reconnect so the next disconnect is treated as the old session closing,
   * and cleared on interrupt or once that disconnect has been handled.
   */
  private static boolean agentDisconnect;
  private static boolean createNewSession;
  private static long lastPongTime;
  private static long lastStatusCheckTime;
  private static long lastAgentDisconnectTime;
  /**
   * Number of disconnects, each less than 60 s after the previous one, counted by
   * DMSEventHandler.onDisconnect.
   */
  private static int agentDisconnectCount;
  /**
   * Per instance, unlike the fields around it, and guards invokeRetry against starting a second
   * retry.
   */
  private boolean retryInvoked;
  private static long lastClientMsgTime;

  public static long getLastClientMsgTime() {
    return lastClientMsgTime;
  }

  public static void setLastClientMsgTime(long lastClientMsgTime) {
    DMSStatusHandler.lastClientMsgTime = lastClientMsgTime;
  }

  public static int getAgentState() {
    return agentState;
  }

  public static void setAgentState(int agentState) {
    DMSStatusHandler.agentState = agentState;
  }

  public static boolean isDmsConnected() {
    return dmsConnected;
  }

  public static void setDmsConnected(boolean dmsConnected) {
    DMSStatusHandler.dmsConnected = dmsConnected;
  }

  public static int getRetryTime() {
    return retryTime;
  }

  public static void setRetryTime(int retryTime) {
    DMSStatusHandler.retryTime = retryTime;
  }

  public static int getPrimaryDCRetryCount() {
    return primaryDCRetryCount;
  }

  public static void setPrimaryDCRetryCount(int primaryDCRetryCount) {
    DMSStatusHandler.primaryDCRetryCount = primaryDCRetryCount;
  }

  public static boolean isPrimaryDC() {
    return primaryDC;
  }

  public static void setPrimaryDC(boolean primaryDC) {
    DMSStatusHandler.primaryDC = primaryDC;
  }

  public static boolean isCreateNewSession() {
    return createNewSession;
  }

  public static void setCreateNewSession(boolean createNewSession) {
    DMSStatusHandler.createNewSession = createNewSession;
  }

  public static boolean isAgentDisconnect() {
    return agentDisconnect;
  }

  public static void setAgentDisconnect(boolean agentDisconnect) {
    DMSStatusHandler.agentDisconnect = agentDisconnect;
  }

  public static long getLastPongTime() {
    return lastPongTime;
  }

  public static void setLastPongTime(long lastPongTime) {
    DMSStatusHandler.lastPongTime = lastPongTime;
  }

  public static long getLastStatusCheckTime() {
    return lastStatusCheckTime;
  }

  public static void setLastStatusCheckTime(long lastStatusCheckTime) {
    DMSStatusHandler.lastStatusCheckTime = lastStatusCheckTime;
  }

  public static long getLastAgentDisconnectTime() {
    return lastAgentDisconnectTime;
  }

  public static void setLastAgentDisconnectTime(long lastAgentDisconnectTime) {
    DMSStatusHandler.lastAgentDisconnectTime = lastAgentDisconnectTime;
  }

  public static int getAgentDisconnectCount() {
    return agentDisconnectCount;
  }

  public static void setAgentDisconnectCount(int continuousAgentDisconnectCount) {
    agentDisconnectCount = continuousAgentDisconnectCount;
  }

  public boolean isRetryInvoked() {
    return retryInvoked;
  }

  public void setRetryInvoked(boolean retryInvoked) {
    this.retryInvoked = retryInvoked;
  }

  static {
    long currentTimeMillis = System.currentTimeMillis();
    lastStatusCheckTime = currentTimeMillis;
    lastPongTime = currentTimeMillis;
    // Without this, the first onDisconnect would compare against 0 and always reset the count.
    // With it, a disconnect 10 s after startup counts as the first in a run.
    lastAgentDisconnectTime = currentTimeMillis;

  }
}
