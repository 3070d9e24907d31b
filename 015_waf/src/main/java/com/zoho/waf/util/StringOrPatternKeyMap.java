package com.zoho.waf.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Map whose entries are keyed either by a name or by a name pattern: get finds the entry of the name, else the first
 * entry whose pattern matches the whole name.
 */
public class StringOrPatternKeyMap<K, V> extends HashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private final Map<String, Map.Entry<Pattern, V>> patternEntries = new LinkedHashMap<>();

	/**
	 * Puts the value under the name, or under the pattern when the name is null.
	 */
	public V put(K name, Pattern namePattern, V value) {
		if (name != null) {
			return put(name, value);
		}
		Map.Entry<Pattern, V> old = patternEntries.put(namePattern.pattern(), Map.entry(namePattern, value));
		return old != null ? old.getValue() : null;
	}

	@Override
	public V get(Object name) {
		V value = super.get(name);
		if (value == null && name instanceof CharSequence) {
			for (Map.Entry<Pattern, V> entry : patternEntries.values()) {
				if (entry.getKey().matcher((CharSequence) name).matches()) {
					return entry.getValue();
				}
			}
		}
		return value;
	}

	@Override
	public int size() {
		return super.size() + patternEntries.size();
	}

	@Override
	public boolean isEmpty() {
		return super.isEmpty() && patternEntries.isEmpty();
	}

	@Override
	public Collection<V> values() {
		Collection<V> values = new ArrayList<>(super.values());
		for (Map.Entry<Pattern, V> entry : patternEntries.values()) {
			values.add(entry.getValue());
		}
		return values;
	}
}
