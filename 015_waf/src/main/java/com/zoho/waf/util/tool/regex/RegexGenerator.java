package com.zoho.waf.util.tool.regex;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Learns a regex from sample values: one character class holding the kinds of characters seen (lower case letters,
 * upper case letters, digits, each other character) repeated between the shortest and the longest length seen.
 * A learned regex is joined to the pattern learned before, so both keep matching.
 */
public class RegexGenerator {

	private final List<String> values;
	private final Pattern pattern;
	private final String[] patterns;

	public RegexGenerator(List<String> values, Pattern pattern) {
		this.values = values;
		this.pattern = pattern;
		this.patterns = null;
	}

	public RegexGenerator(List<String> values) {
		this(values, null);
	}

	public RegexGenerator(String[] patterns) {
		this.values = null;
		this.pattern = null;
		this.patterns = patterns;
	}

	/**
	 * @return a regex matching every value (and everything the pattern given matched)
	 */
	public String getRegex() {
		boolean lower = false;
		boolean upper = false;
		boolean digit = false;
		TreeSet<Character> others = new TreeSet<>();
		int minLength = Integer.MAX_VALUE;
		int maxLength = 0;
		for (String value : values) {
			minLength = Math.min(minLength, value.length());
			maxLength = Math.max(maxLength, value.length());
			for (char c : value.toCharArray()) {
				if (c >= 'a' && c <= 'z') {
					lower = true;
				}
				else if (c >= 'A' && c <= 'Z') {
					upper = true;
				}
				else if (c >= '0' && c <= '9') {
					digit = true;
				}
				else {
					others.add(c);
				}
			}
		}
		StringBuilder charClass = new StringBuilder("[");
		charClass.append(lower ? "a-z" : "").append(upper ? "A-Z" : "").append(digit ? "0-9" : "");
		for (char c : others) {
			charClass.append(Character.isLetterOrDigit(c) ? String.valueOf(c) : "\\" + c);
		}
		charClass.append(']');
		String regex = charClass.length() > 2 ? charClass + "{" + minLength + "," + maxLength + "}" : "";
		return pattern != null ? "(?:" + pattern.pattern() + ")|(?:" + regex + ")" : regex;
	}

	/**
	 * @return a regex matching what any of the patterns matches
	 */
	public String getRegexForPatterns() {
		return Arrays.stream(patterns).map(p -> "(?:" + p + ")").collect(Collectors.joining("|"));
	}
}
