package com.zoho.waf.api.http;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The rules of one kind of request component (query params, body params, headers or cookies) of an API, looked up
 * by component name: exact names first, then name patterns in configured order.
 */
public class HttpComponentRuleLookup {

	private final boolean ignoreCase;
	private final Map<String, WAFAppHttpAPIParam> byName = new LinkedHashMap<>();
	private final List<WAFAppHttpAPIParam> byPattern = new ArrayList<>();

	public HttpComponentRuleLookup(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	public synchronized void add(WAFAppHttpAPIParam rule) {
		if (rule.getName() != null) {
			byName.put(key(rule.getName()), rule);
		} else {
			byPattern.add(rule);
		}
	}

	public WAFAppHttpAPIParam getByName(String name) {
		WAFAppHttpAPIParam rule = byName.get(key(name));
		if (rule == null) {
			for (WAFAppHttpAPIParam patternRule : byPattern) {
				if (patternRule.getNamePattern().matcher(name).matches()) {
					return patternRule;
				}
			}
		}
		return rule;
	}

	public TreeSet<String> getMandatoryNames() {
		TreeSet<String> names = new TreeSet<>();
		for (WAFAppHttpAPIParam rule : getRules()) {
			if (rule.isMandatory() && rule.getName() != null) {
				names.add(rule.getName());
			}
		}
		return names;
	}

	public Collection<WAFAppHttpAPIParam> getRules() {
		List<WAFAppHttpAPIParam> rules = new ArrayList<>(byName.values());
		rules.addAll(byPattern);
		return rules;
	}

	private String key(String name) {
		return ignoreCase ? name.toLowerCase() : name;
	}
}
