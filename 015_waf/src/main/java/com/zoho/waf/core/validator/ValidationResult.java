package com.zoho.waf.core.validator;

import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.Property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Result of validating an input against a rule: whether it matched, the validated (parsed) object and the results of
 * its components, properties, custom components and collection items.
 */
public class ValidationResult {

	private final Rule rule;
	private boolean matched;
	private Object validatedObject;
	private Map<Component, ValidationResult> componentResults;
	private Map<Property, ValidationResult> propertyResults;
	private Map<String, ValidationResult> customComponentResults;
	private List<ValidationResult> collectionRuleResults;

	public ValidationResult(Rule rule, boolean matched) {
		this.rule = rule;
		this.matched = matched;
	}

	public ValidationResult(Validator validator, boolean matched) {
		this(validator.getRule(), matched);
	}

	public Rule getRule() {
		return rule;
	}

	public boolean isMatched() {
		return matched;
	}

	public void setMatched(boolean matched) {
		this.matched = matched;
	}

	public Object getValidatedObject() {
		return validatedObject;
	}

	public void setValidatedObject(Object validatedObject) {
		this.validatedObject = validatedObject;
	}

	public void addComponentResult(Component component, ValidationResult result) {
		if (componentResults == null) {
			componentResults = new LinkedHashMap<>();
		}
		componentResults.put(component, result);
	}

	public Map<Component, ValidationResult> getComponentResults() {
		return componentResults == null ? Collections.emptyMap() : componentResults;
	}

	public void addPropertyResult(Property property, ValidationResult result) {
		if (propertyResults == null) {
			propertyResults = new LinkedHashMap<>();
		}
		propertyResults.put(property, result);
	}

	public void addCustomComponentResult(String key, ValidationResult result) {
		if (customComponentResults == null) {
			customComponentResults = new LinkedHashMap<>();
		}
		customComponentResults.put(key, result);
	}

	public void addCollectionRuleResult(ValidationResult result) {
		if (collectionRuleResults == null) {
			collectionRuleResults = new ArrayList<>();
		}
		collectionRuleResults.add(result);
	}

	public List<ValidationResult> getCollectionRuleResults() {
		return collectionRuleResults == null ? Collections.emptyList() : collectionRuleResults;
	}

	@Override
	public String toString() {
		return "ValidationResult [rule=" + (rule != null ? rule.getName() : null) + ", matched=" + matched + "]";
	}
}
