package com.zoho.waf.agent;

import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

import java.util.regex.Pattern;

/**
 * A named regex of the app or the portal (REGEX records), compiled once; rules refer to it by name.
 */
public class WAFRegex implements DataFormattable {

	public static final String NAME = "NAME";
	public static final String VALUE = "VALUE";

	private final String name;
	private final String value;
	private final Pattern compiledPattern;

	public WAFRegex(DataFormat data) {
		this.name = data.getString(NAME);
		this.value = data.getString(VALUE);
		this.compiledPattern = value != null ? Pattern.compile(value) : null;
	}

	public String getName() {
		return name;
	}

	public Pattern getCompiledPattern() {
		return compiledPattern;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = formatter.newInstance();
		data.put(NAME, name);
		data.put(VALUE, value);
		return data;
	}
}
