/*
 * Holds one StatsAccumulator per AgentStatMeasurement, each created in the constructor at the
 * proxy's current stats log level, and feeds access and attack records into them. addAPIAccess
 * builds an HttpAPIAccessStat key and adds a count of one, the time taken and the upload count.
 * addHttpAPIAttackStat adds a count of one for a key the caller has already built. The other
 * methods report whether any entries exist, expose the accumulators, push a new log level and log
 * each accumulator's metrics.
 */
package com.zoho.waf.agent.stats;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.http.HttpAPIAccess;
import com.zoho.waf.util.stats.StatAccumulatorMetric;
import com.zoho.waf.util.stats.StatsAccumulator;
import com.zoho.waf.util.stats.StatsManager;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFAgentStats {
  private static final Logger LOGGER = Logger.getLogger(WAFAgentStats.class.getName());
  public static final String LOAD_FAILURE = "LOAD_FAILURE";
  public static final String DEFAULT = "DEFAULT";

  /**
   * Because this is an EnumMap, iteration follows declaration order: HTTP_API, then
   * HTTP_API_ATTACK.
   */
  private final Map<AgentStatMeasurement, StatsAccumulator> stats = new EnumMap<>(AgentStatMeasurement.class);
  private final WAFAgentProxy agentProxy;

  public WAFAgentStats(WAFAgentProxy agentProxy) {
    this.agentProxy = agentProxy;
    init();
  }

  private void init(){
    for(AgentStatMeasurement measurement: AgentStatMeasurement.values()) {
      // The log level is read once here; a later change on the proxy reaches the accumulators only
      // through updateLogLevel.
      StatsAccumulator statsAccumulator = StatsManager.newAccumulator(measurement, agentProxy.getStatsLogLevel());
      stats.put(measurement, statsAccumulator);
    }
  }

  /**
   * Returns true as soon as one accumulator's map is non-empty, and false only when all of them
   * are empty.
   */
  public boolean hasStats(){
    for(StatsAccumulator statsAccumulator: stats.values()){
      if(!statsAccumulator.getAsMap().isEmpty()){
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the map's live values view, not a copy.
   */
  public Collection<StatsAccumulator> getStatsAccumulators(){
    return stats.values();
  }

  public void updateLogLevel(){
    for(StatsAccumulator statsAccumulator: stats.values()){
      statsAccumulator.getStatsMetric().setLogLevel(agentProxy.getStatsLogLevel());
    }
  }

  public void logMetric(){
    for(StatsAccumulator statsAccumulator: stats.values()) {
      StatAccumulatorMetric metric = statsAccumulator.getStatsMetric();
      // Logged at FINE, so the line appears only when this logger allows that level. The
      // placeholders {0} to {6} fill from the seven array entries in order.
      LOGGER.log(Level.FINE, "Agent Stats Accumlator Metric :: " +
          "Measurement Name: {0}, " +
          "Total Cache Hit Count: {1}, " +
          "Total Load Failure Count: {2}, " +
          "Total Server uploaded Count: {3}, " +
          "Total stats drop count(excluding garbage collection and server uploaded case): {4},  " +
          "Total Garbage collected entries: {5}, " +
          "Current entries managed by stats(in memory): {6}," ,
          new Object[]{statsAccumulator.getMeasurement().getName(), metric.getCacheHitCount(), metric
              .getlLoadFailureCount(),        metric.getServerUploadedCount(), metric.getStatsLossCount(), metric
              .getGarbageCollectedCount(),
              metric.getInMemoryEntryCount()
              });
      metric.generateStatsLossLog(DEFAULT);
    }
  }

  public void addAPIAccess(HttpAPIAccess httpAPIAccess){
    // The flag is inverted: when access stats are disabled, the key keeps only the WAF status and
    // start time.
    HttpAPIAccessStat httpAPIAccessStat = new HttpAPIAccessStat(httpAPIAccess, !agentProxy.isAPIAccessStatsEnabled());
    Long timeTaken = httpAPIAccess.getTimeTaken();
    int fileCount = 0;
    // fileCount counts every upload, not only those with malware, and stays 0 when the upload list
    // is null.
    if(httpAPIAccess.getFileUploads() != null){
      fileCount = httpAPIAccess.getFileUploads().size();
    }
    // The values after the key follow the field order count, time_taken, file_count, so a 120 ms
    // access with two uploads adds 1, 120 and 2. intValue keeps only the low 32 bits of the Long,
    // and a null timeTaken throws here.
    stats.get(AgentStatMeasurement.HTTP_API).accumulate(httpAPIAccessStat, 1, timeTaken.intValue(), fileCount);
  }

  public void addHttpAPIAttackStat(HttpAPIAttackStat httpAPIAttackStat){
    // Adds only a count of one, matching the single count field of HTTP_API_ATTACK.
    stats.get(AgentStatMeasurement.HTTP_API_ATTACK).accumulate(httpAPIAttackStat, 1);
  }

}
