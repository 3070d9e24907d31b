package com.adventnet.iam.security;

import org.w3c.dom.Element;

/** One throttle of a URL: at most {@code threshold} accesses in {@code duration} milliseconds. */
public class ThrottleRule {

	private final int threshold;
	private final long duration;

	public ThrottleRule(Element throttleElement) {
		this(Integer.parseInt(throttleElement.getAttribute("threshold")), Long.parseLong(throttleElement.getAttribute("duration")));
	}

	public ThrottleRule(int threshold, long duration) {
		this.threshold = threshold;
		this.duration = duration;
	}

	public int getThreshold() {
		return threshold;
	}

	public long getDuration() {
		return duration;
	}
}
