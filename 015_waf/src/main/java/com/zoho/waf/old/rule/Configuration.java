package com.zoho.waf.old.rule;

/**
 * A named setting of a policy, e.g. validation.mode = learning ({@code <configuration name="" value=""/>}).
 */
public class Configuration {

	private final String name;
	private final String value;

	public Configuration(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
