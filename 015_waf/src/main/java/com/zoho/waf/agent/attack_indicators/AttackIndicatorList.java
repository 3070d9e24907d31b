package com.zoho.waf.agent.attack_indicators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/**
 * A named list of attack indicators (strings known in attacks) that rules refer to by name.
 */
public class AttackIndicatorList {

	private final String name;
	private final List<String> attackIndicators;

	public AttackIndicatorList(String name, JSONArray indicators) {
		this.name = name;
		List<String> list = new ArrayList<>(indicators.length());
		for (int i = 0; i < indicators.length(); i++) {
			list.add(indicators.getString(i));
		}
		this.attackIndicators = Collections.unmodifiableList(list);
	}

	public List<String> getAttackIndicators() {
		return attackIndicators;
	}

	@Override
	public String toString() {
		return name + attackIndicators;
	}
}
