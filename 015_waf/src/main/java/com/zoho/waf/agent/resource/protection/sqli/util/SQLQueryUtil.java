package com.zoho.waf.agent.resource.protection.sqli.util;

import java.util.regex.Pattern;

/**
 * Helpers on SQL queries.
 */
public final class SQLQueryUtil {

	private static final Pattern STRING_LITERAL = Pattern.compile("'(?:[^'\\\\]|\\\\.|'')*'|\"(?:[^\"\\\\]|\\\\.|\"\")*\"");
	private static final Pattern NUMBER_LITERAL = Pattern.compile("(?<![\\w.])[-+]?\\d+(?:\\.\\d+)?(?![\\w.])");

	private SQLQueryUtil() {
	}

	/**
	 * @return the query with its string and number literals replaced by ?, so that it shows the structure only
	 */
	public static String removeLiterals(String query) {
		if (query == null) {
			return null;
		}
		String withoutStrings = STRING_LITERAL.matcher(query).replaceAll("?");
		return NUMBER_LITERAL.matcher(withoutStrings).replaceAll("?");
	}
}
