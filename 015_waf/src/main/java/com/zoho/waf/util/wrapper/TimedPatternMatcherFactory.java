package com.zoho.waf.util.wrapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gives matchers that stop a match running longer than its time limit (catastrophic backtracking on a hostile input):
 * the match then throws an IllegalStateException.
 */
public class TimedPatternMatcherFactory {

	private static final long MATCH_TIME_LIMIT_MILLIS = 1000;

	public static Matcher matcher(Pattern pattern, String input) {
		return pattern.matcher(new TimedCharSequence(input, System.currentTimeMillis() + MATCH_TIME_LIMIT_MILLIS));
	}

	private static class TimedCharSequence implements CharSequence {

		private final CharSequence value;
		private final long deadline;

		TimedCharSequence(CharSequence value, long deadline) {
			this.value = value;
			this.deadline = deadline;
		}

		@Override
		public char charAt(int index) {
			if (System.currentTimeMillis() > deadline) {
				throw new IllegalStateException("Regex match time limit exceeded"); //No I18N
			}
			return value.charAt(index);
		}

		@Override
		public int length() {
			return value.length();
		}

		@Override
		public CharSequence subSequence(int start, int end) {
			return new TimedCharSequence(value.subSequence(start, end), deadline);
		}

		@Override
		public String toString() {
			return value.toString();
		}
	}
}
