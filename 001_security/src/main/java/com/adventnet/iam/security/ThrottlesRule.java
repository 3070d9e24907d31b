package com.adventnet.iam.security;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The throttles of a URL, {@code <throttles key=""><throttle threshold="" duration="ms"/>...</throttles>}, by duration. */
public class ThrottlesRule {

	private final String key;
	private final Map<Long, ThrottleRule> throttleRuleMap = new LinkedHashMap<>();

	public ThrottlesRule(Element throttlesElement) {
		this.key = throttlesElement.getAttribute("key");
		NodeList throttles = throttlesElement.getElementsByTagName("throttle");
		for (int i = 0; i < throttles.getLength(); i++) {
			ThrottleRule throttleRule = new ThrottleRule((Element) throttles.item(i));
			throttleRuleMap.put(throttleRule.getDuration(), throttleRule);
		}
	}

	public String getKey() {
		return key;
	}

	public Map<Long, ThrottleRule> getThrottleRuleMap() {
		return throttleRuleMap;
	}
}
