/*
 * Extends the threshold-only window with a fixed duration, exposing both and basing equality and
 * hashing on the two together.
 */
package com.zoho.waf.agent.ratelimiter;

import com.zoho.waf.util.HashCodeUtil;

public abstract class TimedWindow extends Window {
	
	protected final int duration;
	
	protected TimedWindow(final int threshold, final int duration) {
		super(threshold);
		this.duration = duration;
	}
	
	public int getThreshold() {
		return threshold;
	}
	
	public int getDuration() {
		return duration;
	}
	
	@Override
	public boolean equal(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final TimedWindow that = (TimedWindow) o;

		if (threshold != that.threshold) return false;
		return duration == that.duration;
	}
	
	@Override
	public int hash() {
		return HashCodeUtil.hash(super.hashCode(), duration);
	}
}
