package com.zoho.waf.agent;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named job of the agent scheduler: run once after the delay when the schedule time is -1, else every schedule time (ms).
 */
public abstract class WAFAgentScheduleTask implements Runnable {

	private static final Logger LOGGER = Logger.getLogger(WAFAgentScheduleTask.class.getName());

	private final String name;
	private final int scheduleTime;
	private final long scheduleDelay;

	protected WAFAgentScheduleTask(String name, long scheduleTime, long scheduleDelay) {
		this.name = name;
		this.scheduleTime = (int) scheduleTime;
		this.scheduleDelay = scheduleDelay;
	}

	public String getName() {
		return name;
	}

	public int getScheduleTime() {
		return scheduleTime;
	}

	public long getScheduleDelay() {
		return scheduleDelay;
	}

	@Override
	public void run() {
		try {
			process();
		} catch (Throwable e) {
			// an exception would stop the periodic schedule
			LOGGER.log(Level.SEVERE, "Agent task " + name + " failed", e);
		}
	}

	protected abstract void process();
}
