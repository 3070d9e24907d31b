package com.zoho.waf.agent;

/**
 * A job run every interval (ms), first after the delay (the interval when none is given).
 */
public abstract class WAFAgentPeriodicScheduleTask extends WAFAgentScheduleTask {

	protected WAFAgentPeriodicScheduleTask(String name, long interval, long delay) {
		super(name, interval, delay);
	}

	protected WAFAgentPeriodicScheduleTask(String name, long interval) {
		this(name, interval, interval);
	}
}
