/*
 * Watches the shared connection pools held by WCPAPIDispatcher on a background thread and asks for
 * a refresh of a pool's seed list when that pool stays without live connections. After a 45s start
 * delay it runs rounds of retryLimit checks spaced monitorInterval apart. Interruption ends the
 * thread.
 */
package com.adventnet.wms.common.components.net;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.components.net.util.WCPAdminUtil;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

class SessionMonitor extends Thread {
  private static final Logger LOGGER = Logger.getLogger(SessionMonitor.class.getName());
  int retryLimit = 4;
  long monitorInterval = 20000L; //20s
  long initialInterval = 45000L; //45s
  public void run() {
    LOGGER.info("WCP--> SessionMonitor Started.");
    try {
      Thread.sleep(initialInterval);
      while (true) {
        try {
        // Counts start fresh each round, and a pool gains at most one per pass, so reaching
        // retryLimit means the pool was empty on every pass of this round.
        Hashtable<String, AtomicInteger> connPoolRetryCount = new Hashtable<>();
        for (int retrycount = 1; retrycount <= retryLimit; retrycount++) {
          Hashtable<String, WCPClientConnPool> connPoolMap = WCPAPIDispatcher.getConnPoolMap();
          if (!CommonUtil.isEmpty(connPoolMap)) {
            for(String poolName : connPoolMap.keySet()) {
              // Domain-based pools are left out of this check.
              if (WCPAPIDispatcher.getConnPoolConfig(poolName) != null && WCPAPIDispatcher.getConnPoolConfig(poolName).isDomainBased()) {
                continue;
              }
              if(!connPoolRetryCount.containsKey(poolName)) {
                connPoolRetryCount.put(poolName, new AtomicInteger(0));
              }
              // The refresh fires only when the count equals retryLimit exactly, so at most once
              // per round, on the last pass; the log then reports 4 * 20000 / 1000 = 80 secs.
              if (!(connPoolMap.get(poolName).hasConnections() && connPoolMap.get(poolName).getAliveConnCount() != 0) && connPoolRetryCount.get(poolName).incrementAndGet() == retryLimit) {
                LOGGER.info("WCP--> SessionMonitor found that no sessions available for past " + (retrycount * monitorInterval / 1000) + "secs. poolName="+poolName);
                WCPAdminUtil.refreshWCPDispatcherSeedsList(poolName, WCPAPIDispatcher.getApiName(poolName), "ServerNotReachable");
              }
            }
          }
          Thread.sleep(monitorInterval);
        }
        }
        catch (InterruptedException e) {
          // Rethrown so the outer catch ends the thread rather than logging and continuing.
          throw e;
        }
        catch (Exception e) {
          LOGGER.log(Level.SEVERE, "Exception while monitoring sessions.", e);
          // Waiting after a failure stops a tight error loop; the next round starts with new
          // counts.
          Thread.sleep(monitorInterval);
        }
      }
    }
    catch (InterruptedException e) {
      //Interruption stops the monitor.
    }
    catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception while monitoring sessions.", e);
    }
  }
}
