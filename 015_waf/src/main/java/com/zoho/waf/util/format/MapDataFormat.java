package com.zoho.waf.util.format;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Configuration record backed by a Map: values are its entries, child records are the maps (or the maps of the list)
 * held under a key.
 */
public class MapDataFormat extends DataFormat {

	private final Map<String, Object> map;

	MapDataFormat(Map<String, Object> map) {
		super(FormatFactory.MAP);
		this.map = map;
	}

	@Override
	public Map<String, Object> getOriginal() {
		return map;
	}

	@Override
	public Object get(String key) {
		return map.get(key);
	}

	@Override
	public void put(String key, Object value) {
		DataFormat child = toChild(value);
		if (value == null) {
			map.remove(key);
		}
		else {
			map.put(key, child != null ? child.getOriginal() : value);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Collection<DataFormat> getAllChildAsFormat(String key) {
		Object value = map.get(key);
		List<DataFormat> children = new ArrayList<>();
		if (value instanceof Map) {
			children.add(new MapDataFormat((Map<String, Object>) value));
		}
		else if (value instanceof Collection) {
			for (Object element : (Collection<?>) value) {
				if (element instanceof Map) {
					children.add(new MapDataFormat((Map<String, Object>) element));
				}
			}
		}
		else {
			return null;
		}
		return children;
	}

	@Override
	public void putChildViaFormat(String key, Collection<? extends DataFormat> children) {
		List<Object> list = new ArrayList<>(children.size());
		for (DataFormat child : children) {
			list.add(child.getOriginal());
		}
		map.put(key, list);
	}

	@Override
	public void putChildViaFormat(String key, DataFormat child) {
		map.put(key, child.getOriginal());
	}

	static MapDataFormat newMap() {
		return new MapDataFormat(new LinkedHashMap<>());
	}
}
