package com.zoho.waf.agent;

import com.zoho.waf.util.format.DataFormat;

import java.util.regex.Pattern;

/**
 * A named regex of the app or the portal (REGEX records), compiled once; rules refer to it by name.
 */
public class WAFRegex extends WAFConfiguration {

	private final Pattern compiledPattern;

	public WAFRegex(DataFormat data) {
		super(data);
		this.compiledPattern = getValue() != null ? Pattern.compile(getValue()) : null;
	}

	public Pattern getCompiledPattern() {
		return compiledPattern;
	}
}
