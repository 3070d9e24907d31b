/*
 * Parses compact duration strings such as "2m:500ms" into milliseconds. It splits the string on
 * ':', converts each part by its unit suffix and adds the results.
 */
package com.zoho.waf.agent.ratelimiter;

import com.google.common.base.Splitter;
import com.zoho.waf.util.WAFCommonUtil;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TimeUtil {
	
	private static final Logger LOGGER = Logger.getLogger(TimeUtil.class.getName());
	
	/**
	 * Maps each accepted unit suffix, matched case-insensitively by enum name, to its TimeUnit.
	 */
	public enum SINGLE_PATTERN_TIME_UNIT {
		D(TimeUnit.DAYS),
		H(TimeUnit.HOURS),
		M(TimeUnit.MINUTES),
		S(TimeUnit.SECONDS),
		MS(TimeUnit.MILLISECONDS);
		
		private TimeUnit unit;
		private SINGLE_PATTERN_TIME_UNIT(TimeUnit unit) {
			this.unit = unit;
		}
		
		public TimeUnit getTimeUnit() {
			return this.unit;
		}
	}
	
	// Sums up ':'-separated parts like "1h:30m"; returns -1 on an invalid unit
	public static int getTimeInMillis(String timeStr) {
		if (!WAFCommonUtil.isValid(timeStr)) {
			return -1;
		}
		
		// Any part with an unknown unit aborts the whole sum with -1. For "1h:30m" the parts give
		// 3600000 and 1800000, totalling 5400000.
		int timeInMillis = 0;
		for(String splittedtime : Splitter.on(':').split(timeStr)) {
			int time = (int) convertTimeStringToMillis(splittedtime);
			if (time == -1) {
				return -1;
			}
			timeInMillis += time;
		}
		return timeInMillis;
	}
	
	private static long convertTimeStringToMillis(String timeStr) {
		// "ms" is the only two-letter unit
		int unitLength = timeStr.toLowerCase().endsWith("ms") ? 2 : 1;
		// For "250ms" the unit length is 2, giving value "250" and unit "ms"; for "30s" it is 1.
		String valueStr = timeStr.substring(0, timeStr.length() - unitLength);
		String unitStr = timeStr.substring(timeStr.length() - unitLength);
		
		// A non-numeric value part makes Long.parseLong throw NumberFormatException, which is not
		// caught here.
		long value = Long.parseLong(valueStr);
		SINGLE_PATTERN_TIME_UNIT unit = SINGLE_PATTERN_TIME_UNIT.M;
		
		try {
			unit = unitStr != null ? SINGLE_PATTERN_TIME_UNIT.valueOf(unitStr.toUpperCase()) : unit;
		} catch (IllegalArgumentException e) {
			LOGGER.log(Level.SEVERE, "Invalid time unit: " + unitStr, e);
			return -1;
		}
		
		return unit.getTimeUnit().toMillis(value);
	}
}
