/*
 * Logs latency statistics for the cache window timers on a repeating schedule. init places this
 * runnable on the shared WAF scheduler at a fixed rate, with no initial delay and a period of
 * scheduleTime milliseconds. reInit cancels that task and schedules a new one, so a period changed
 * through setScheduleTime takes effect only after reInit. reInit needs init to have run first,
 * because it cancels the handle that init stored. Each run walks every DbCacheTimerMetrics
 * constant and logs only timers whose pool has a cache configuration list.
 */
package com.adventnet.iam.security;

import com.zoho.security.cache.CacheConfiguration;

import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.distribution.ValueAtPercentile;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DbCacheMetricsMonitoring implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(DbCacheMetricsMonitoring.class.getName());

    private ScheduledFuture<?> handle;
    private long scheduleTime;
    private boolean enable;
    private SecurityFilterProperties securityFilterProperties;
    
    public DbCacheMetricsMonitoring (boolean enable,long scheduleTime,SecurityFilterProperties securityFilterProperties) {
    	setEnable(enable);
    	this.scheduleTime = scheduleTime;
    	this.securityFilterProperties = securityFilterProperties;
    }
    
	void init() {
        handle = SecurityUtil.getWafScheduler().scheduleAtFixedRate(this, 0, getScheduleTime(), TimeUnit.MILLISECONDS);
    }
    
    void reInit() {
        // Passing false lets a run that is already in progress finish instead of interrupting it.
        handle.cancel(false);
        init();
    }

	@Override
	public void run() {
        for (DbCacheTimerMetrics metric : DbCacheTimerMetrics.values()) {
            List<CacheConfiguration> cacheConfigurationList = securityFilterProperties.getCacheConfigurationList(metric.getPoolName().name());
            if(cacheConfigurationList != null) {
                Timer timer = metric.getTimer();
                double max = timer.max(TimeUnit.MILLISECONDS);
                double avg = timer.mean(TimeUnit.MILLISECONDS);
                long count = timer.count();
                double sum = timer.totalTime(TimeUnit.MILLISECONDS);
                ValueAtPercentile[] percentiles = timer.takeSnapshot().percentileValues();
                // "min" is the value at the first published percentile, which is 0.5 for every
                // constant in DbCacheTimerMetrics.
                double min = percentiles[0].value(TimeUnit.MILLISECONDS);
                // Both values are zero when no samples fall in the timer's current decaying
                // window, so idle timers produce no log line.
                if ( !(min == 0 && max == 0) ) {
                    StringBuilder percentileStr = new StringBuilder();
                    for (ValueAtPercentile p : timer.takeSnapshot().percentileValues()) {
                        double time_ms_p = p.value(TimeUnit.MILLISECONDS);
                        // For example, percentile 0.95 with a value of 12.5 ms appends "p95:
                        // 12.500000 ms, ".
                        percentileStr.append( String.format("p%.0f: %f ms, ", p.percentile() * 100, time_ms_p) );
                    }
                    LOGGER.log(Level.SEVERE,
                        "Redis cache update Metrics: {0} - Min: {1} ms, Max: {2} ms, Percentiles:{3}Avg: {4} ms, Sum: {5} ms, Count: {6}",
                        new Object[]{ timer.getId().getName(), min, max, percentileStr.toString(), avg, sum, count }
                    );
                }
            }
        }
	}
	
    public long getScheduleTime() {
        return scheduleTime;
    }
    
    public void setScheduleTime(long time) {
        this.scheduleTime = time;
    }

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}
}
