package com.zoho.waf.util.format;

/**
 * Implemented by the objects that write themselves as a configuration record of the given format.
 */
public interface DataFormattable {

	public DataFormat getData(FormatFactory formatter);
}
