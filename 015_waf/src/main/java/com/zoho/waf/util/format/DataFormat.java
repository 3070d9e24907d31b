package com.zoho.waf.util.format;

import java.util.ArrayList;
import java.util.Collection;

import com.zoho.waf.util.error.GeneralException;

/**
 * Format neutral view of one configuration record (a JSON object, an XML element or a map): values by key, and the
 * child records held under a key. Created and wrapped through {@link FormatFactory}.
 */
public abstract class DataFormat {

	protected final FormatFactory factory;

	protected DataFormat(FormatFactory factory) {
		this.factory = factory;
	}

	/**
	 * @return the wrapped object: JSONObject, org.w3c.dom.Element or Map
	 */
	public abstract Object getOriginal();

	/**
	 * @return the value held under the key, or null when there is none
	 */
	public abstract Object get(String key);

	public String getString(String key) {
		Object value = get(key);
		return value != null ? String.valueOf(value) : null;
	}

	/**
	 * Puts the value under the key; a null value removes the key. A DataFormat or DataFormattable value is put as a child record.
	 */
	public abstract void put(String key, Object value);

	/**
	 * @return the child records held under the key, or null when the key holds none
	 */
	public abstract Collection<DataFormat> getAllChildAsFormat(String key);

	/**
	 * Replaces the child records held under the key with the given ones.
	 */
	public abstract void putChildViaFormat(String key, Collection<? extends DataFormat> children);

	public DataFormat getFirstChildAsFormat(String key) {
		Collection<DataFormat> children = getAllChildAsFormat(key);
		return children != null && !children.isEmpty() ? children.iterator().next() : null;
	}

	public DataFormatIterator getAllChildFormatIterator(String key) throws GeneralException {
		Collection<DataFormat> children = getAllChildAsFormat(key);
		return children != null ? new DataFormatIterator(children.iterator()) : null;
	}

	public void putChildViaFormat(String key, DataFormat child) {
		Collection<DataFormat> children = new ArrayList<>();
		children.add(child);
		putChildViaFormat(key, children);
	}

	public void putChildViaFormatIterator(String key, DataFormatIterator iterator) {
		Collection<DataFormat> children = new ArrayList<>();
		iterator.forEachRemaining(children::add);
		putChildViaFormat(key, children);
	}

	/**
	 * The record of this format for a value given to put: a DataFormat as is, a DataFormattable through getData; else null.
	 */
	protected DataFormat toChild(Object value) {
		if (value instanceof DataFormat) {
			return (DataFormat) value;
		}
		if (value instanceof DataFormattable) {
			return ((DataFormattable) value).getData(factory);
		}
		return null;
	}

	@Override
	public String toString() {
		return String.valueOf(getOriginal());
	}
}
