package com.zoho.waf.util.metrics;

import java.util.Collections;
import java.util.concurrent.ExecutorService;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.binder.jvm.ExecutorServiceMetrics;

/**
 * Registers the WAF's meters in Micrometer's global registry (the host adds its registries to it).
 */
public class MetricsManager {

	public static Timer getTimer(Timer.Builder builder) {
		return builder.register(Metrics.globalRegistry);
	}

	/**
	 * Binds the pool size, active and queued task gauges of the executor, tagged with its name.
	 */
	public static void monitor(ExecutorService executor, String name) {
		new ExecutorServiceMetrics(executor, name, Collections.emptyList()).bindTo(Metrics.globalRegistry);
	}
}
