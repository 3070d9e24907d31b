package com.zoho.waf.util.format;

import java.util.Iterator;

/**
 * Iterator over configuration records, read one at a time from their source.
 */
public class DataFormatIterator implements Iterator<DataFormat> {

	private final Iterator<? extends DataFormat> iterator;

	public DataFormatIterator(Iterator<? extends DataFormat> iterator) {
		this.iterator = iterator;
	}

	@Override
	public boolean hasNext() {
		return iterator.hasNext();
	}

	@Override
	public DataFormat next() {
		return iterator.next();
	}
}
