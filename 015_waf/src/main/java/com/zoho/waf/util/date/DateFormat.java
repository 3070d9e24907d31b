package com.zoho.waf.util.date;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Thread safe date formats (in the system time zone) the WAF writes and reads times with.
 */
public class DateFormat {

	public static final DateFormat yyyy_hyphen_MM_hyphen_dd_space_HH_colon_mm_colon_ss_dot_S = new DateFormat("yyyy-MM-dd HH:mm:ss.S"); //No I18N
	public static final DateFormat HH_colon_mm_colon_ss_colon_SSS = new DateFormat("HH:mm:ss:SSS"); //No I18N

	private final DateTimeFormatter formatter;

	private DateFormat(String pattern) {
		this.formatter = DateTimeFormatter.ofPattern(pattern);
	}

	public String format(long timeInMillis) {
		return formatter.format(Instant.ofEpochMilli(timeInMillis).atZone(ZoneId.systemDefault()));
	}

	/**
	 * @return the time in milliseconds of the date and time written in this format
	 * @throws java.time.format.DateTimeParseException if the text is not in this format
	 */
	public long parse(String text) {
		return LocalDateTime.parse(text, formatter).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}
}
