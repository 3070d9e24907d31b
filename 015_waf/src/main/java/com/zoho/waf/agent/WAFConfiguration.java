package com.zoho.waf.agent;

import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

/**
 * One named configuration value of the app or the portal (CONFIGURATION records; a REGEX record is a WAFRegex).
 */
public class WAFConfiguration implements DataFormattable {

	public static final String NAME = "NAME";
	public static final String VALUE = "VALUE";

	private final String name;
	private final String value;

	public WAFConfiguration(DataFormat data) {
		this.name = data.getString(NAME);
		this.value = data.getString(VALUE);
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = formatter.newInstance();
		data.put(NAME, name);
		data.put(VALUE, value);
		return data;
	}
}
